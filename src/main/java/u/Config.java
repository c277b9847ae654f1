package u;

public final class Config {
  // The side panel stands left of the table, which moves one panel width to the right
  public static boolean rightHand = false;
  public static int playerCount = 2;
}
