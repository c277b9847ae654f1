package u;

public final class Mirror {
  // The two menu buttons change sides
  public static boolean mirrored = false;
}
