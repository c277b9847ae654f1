package u;

public final class M {
  // While the balls roll, only every third frame is drawn whole
  public static boolean skipFrames = false;
}
