// A plain stand-in for the pool game's server, which is not rebuilt here. It seats two players,
// starts their game, relays their lines, scores the result and gives a player who comes back the
// running game. Start: java stubs/PoolServer.java [port]   (port 9300 by default, loopback only)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class PoolServer {
  static final String[] KEPT = { "map", "firstBall", "startingFlag", "ballColor0", "ballColor1", "lianxu" };
  static final String PLAYERS = "&icon0=0&icon1=1&info0=player0&info1=player1";
  final Socket[] seats = new Socket[2];
  boolean running = false;
  boolean resultSent = false;
  int turn = 0;
  int highestMc = 0;
  final Map<String, String> last205 = new LinkedHashMap<>();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9300;
    ServerSocket listener = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    System.out.println("pool stand-in server on 127.0.0.1:" + port);
    PoolServer server = new PoolServer();
    while (true) {
      Socket client = listener.accept();
      new Thread(() -> server.serve(client)).start();
    }
  }

  // Splits TYPE&key=value&... into its fields; the type stands under ""
  static Map<String, String> fields(String line) {
    Map<String, String> fields = new LinkedHashMap<>();
    String[] parts = line.split("&");
    fields.put("", parts[0]);
    for (int i = 1; i < parts.length; i++) {
      int equals = parts[i].indexOf('=');
      if (equals > 0)
        fields.put(parts[i].substring(0, equals), parts[i].substring(equals + 1));
    }
    return fields;
  }

  void serve(Socket client) {
    int seat = join(client);
    if (seat < 0) {
      close(client);
      return;
    }
    try (BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null)
        if (!line.isEmpty())
          onLine(seat, line);
    } catch (IOException ex) {
      // the player went away
    }
    leave(seat);
    close(client);
  }

  synchronized int join(Socket client) {
    int seat = seats[0] == null ? 0 : seats[1] == null ? 1 : -1;
    if (seat < 0)
      return -1;
    seats[seat] = client;
    System.out.println("seat " + seat + " taken");
    if (running)
      send(seat, restoreMessage(seat));
    else if (seats[1 - seat] != null) {
      running = true;
      resultSent = false;
      turn = 0;
      highestMc = 0;
      last205.clear();
      for (int i = 0; i < seats.length; i++)
        send(i, "20&myTurn=" + i + "&ZhuangJia_Idx=0&ChuPaiMaxDelay=66&MCount=0" + PLAYERS);
    }
    return seat;
  }

  synchronized void leave(int seat) {
    seats[seat] = null;
    System.out.println("seat " + seat + " free");
    if (seats[1 - seat] == null)
      running = false;
  }

  synchronized void onLine(int seat, String line) {
    Map<String, String> fields = fields(line);
    String t = fields.getOrDefault("t", "");
    if (fields.containsKey("mc"))
      highestMc = Math.max(highestMc, parse(fields.get("mc")));
    if (t.equals("207") || t.equals("208")) {
      if (resultSent)
        return;
      resultSent = true;
      running = false;
      int winner = t.equals("207") ? seat : 1 - seat;
      String result = line + "&score0=" + (winner == 0 ? 1 : -1) + "&score1=" + (winner == 1 ? 1 : -1);
      send(0, result);
      send(1, result);
      return;
    }
    if (t.equals("205")) {
      for (String key : KEPT)
        if (fields.containsKey(key))
          last205.put(key, fields.get(key));
      turn = parse(fields.get("playerIdx"));
    }
    send(1 - seat, line);
  }

  String restoreMessage(int seat) {
    StringBuilder msg = new StringBuilder("25&CurClientState=1");
    msg.append("&CurwhosTurn=").append(turn).append("&myTurn=").append(seat);
    msg.append("&ZhuangJia_Idx=0&ChuPaiMaxDelay=66&useTime=66&mc=").append(highestMc);
    msg.append("&lianxu=").append(last205.getOrDefault("lianxu", "0"));
    msg.append("&map=").append(last205.getOrDefault("map", "null"));
    msg.append("&firstBall=").append(last205.getOrDefault("firstBall", "-1"));
    msg.append("&direction=null");
    msg.append("&ballColor").append(seat).append('=').append(last205.getOrDefault("ballColor" + seat, "-1"));
    msg.append("&startingFlag=").append(last205.getOrDefault("startingFlag", "1"));
    msg.append("&MCount=0&gameStatus=203").append(PLAYERS);
    return msg.toString();
  }

  static int parse(String number) {
    try {
      return Integer.parseInt(number);
    } catch (RuntimeException ex) {
      return 0;
    }
  }

  void send(int seat, String line) {
    Socket client = seats[seat];
    if (client == null)
      return;
    try {
      OutputStream out = client.getOutputStream();
      out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
    } catch (IOException ex) {
      System.out.println("seat " + seat + ": " + ex);
    }
  }

  static void close(Socket client) {
    try {
      client.close();
    } catch (IOException ex) {
      // already closed
    }
  }
}
