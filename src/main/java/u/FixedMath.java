package u;

import java.util.Hashtable;

/**
 * One server message, read from a line TYPE&key=value&key=value...
 */
public final class FixedMath {
  private final int type;
  private final Hashtable values = new Hashtable();

  public FixedMath(String line) {
    int start = line.indexOf('&');
    type = GameScreen.toInt(start < 0 ? line : line.substring(0, start));
    while (start >= 0) {
      int end = line.indexOf('&', start + 1);
      String pair = end < 0 ? line.substring(start + 1) : line.substring(start + 1, end);
      int equals = pair.indexOf('=');
      if (equals > 0)
        values.put(pair.substring(0, equals), pair.substring(equals + 1));
      start = end;
    }
  }

  public final int getType() {
    return type;
  }

  // The value, or "null" when the key is absent
  public final String getString(String key) {
    String value = (String) values.get(key);
    return value == null ? "null" : value;
  }

  // The number, or -1 when the key is absent or not a number
  public final int getInt(String key) {
    try {
      return Integer.parseInt(getString(key));
    } catch (NumberFormatException ex) {
      return -1;
    }
  }
}
