/*
 * Runs the network menu against RankingServer, which listens on a free loopback port and points
 * this JVM's HTTP proxy at itself, so the game's requests reach it. Each test begins on network
 * screen 2, and the server is stopped afterwards. Tests that need a server that stays silent, or
 * one that replies in parts, open their own ServerSocket and point http.proxyPort at it.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** "Najlepsi": the network menu, with the ranking server stand-in on a free loopback port. */
public class NetworkTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets an empty server.
     */
    private final RankingServer server = new RankingServer();
    private int port;
    private ParaMIDlet midlet;

    @Before
    public void networkMenu() throws IOException {
        // Port 0 takes any free port; the chosen one is kept so that a test can restart the server
        // on the same port.
        port = server.start(0);
        Phone.menu();
        midlet = Phone.midlet;
        Phone.menuKey(-2);
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        assertEquals(2, Phone.screen());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void cellShowsTheBestScoreText() {
        // The first network item opens screen 41, with the best score text and the default nick.
        Phone.menuKey(-5);
        assertEquals(41, Phone.screen());
        assertEquals("[Najlepszy wynik\n, GRACZ\n, 0]", items());
        Phone.menuKey(-5);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void downloadShowsTheRankingWithPlaceholdersForPlacesNotFilled() {
        // answer is called directly to store two scores, so only two places are filled.
        server.answer("MAX/R/ALA/Bunkier/300");
        server.answer("MAX/R/OLA/Bunkier/500");
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        assertEquals(42, Phone.screen());
        // The request runs outside the key handling, and canShowRanking turns true when it has
        // ended.
        Phone.await("the reply", () -> midlet.canvas.canShowRanking);
        assertEquals("[Komunikacja, zakończona, Zobacz, Powrót]", items());
        Phone.menuKey(-5);
        assertEquals(52, Phone.screen());
        // OLA's 500 comes before ALA's 300 because the server sorts by score, highest first.
        assertEquals("[1. OLA, 500, 2. ALA, 300, 3. empty2, -*-]", items());
        Phone.menuKey(-5);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void aNickEnteredWithTheKeysIsSentAndComesBackInTheRanking() {
        midlet.bestScore = 250;
        Phone.menuKey(-2);
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        assertEquals(43, Phone.screen());
        assertEquals("[GRACZ, 250, Wyślij, Powrót]", items());
        // The cursor starts on the third field, Wyślij.
        assertEquals(2, midlet.canvas.cursorPointerOnField);
        // -1 moves to the nick, and -5 opens nick entry on screen 53.
        Phone.menuKey(-1);
        Phone.menuKey(-5);
        assertEquals(53, Phone.screen());
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        Phone.menuKey(-2);
        Phone.menuKey(-2);
        for (int i = 0; i < 5; i++) {
            Phone.menuKey(-4);
        }
        Phone.menuKey(-5);
        // Back on 43, now showing the nick ZY.
        assertEquals(43, Phone.screen());
        assertEquals("[ZY, 250, Wyślij, Powrót]", items());

        // Wyślij sends the score, and the reply offers only Powrót; the ranking is then downloaded
        // again.
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        Phone.await("the reply", () -> midlet.canvas.canShowRanking);
        assertEquals("[Komunikacja, zakończona, Powrót]", items());
        Phone.menuKey(-5);
        Phone.menuKey(-1);
        Phone.menuKey(-5);
        Phone.await("the ranking", () -> midlet.canvas.canShowRanking);
        Phone.menuKey(-5);
        // The sent nick and score come back as the only place.
        assertEquals("[1. ZY, 250, 2. empty1, -*-, 3. empty2, -*-]", items());
    }

    @Test
    public void withTheServerGoneBothRequestsEndOnPrzerwanaUntilARetryFindsItBack() throws IOException {
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        Phone.await("the ranking", () -> midlet.canvas.canShowRanking);
        Phone.menuKey(-5);
        Phone.menuKey(-5);

        // With the server stopped, a download from screen 2 ends on Przerwana.
        server.stop();
        Phone.menuKey(-5);
        Phone.await("the failure", () -> midlet.canvas.canShowRanking);
        assertEquals("[Komunikacja, Przerwana, Próbuj ponownie, Powrót]", items());
        // Restarted on the same port, so the proxy port set earlier still reaches it; -1 then -5
        // picks Próbuj ponownie.
        server.start(port);
        Phone.menuKey(-1);
        Phone.menuKey(-5);
        Phone.await("the retry", () -> items().equals("[Komunikacja, zakończona, Zobacz, Powrót]"));
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        assertEquals(2, Phone.screen());

        // A second failure, this time when sending: -2 reaches the send item, -5 opens 43 and -5
        // sends.
        server.stop();
        Phone.menuKey(-2);
        Phone.menuKey(-5);
        Phone.menuKey(-5);
        Phone.await("the failure", () -> midlet.canvas.canShowRanking);
        assertEquals("[Komunikacja, Przerwana, Próbuj ponownie, Powrót]", items());
        // Firing on the failure screen returns to 2.
        Phone.menuKey(-5);
        assertEquals(2, Phone.screen());
        server.start(port);
    }

    @Test
    public void theScreenCannotBeLeftWhileARequestIsUnderWay() throws IOException {
        // This socket accepts the connection but never answers, so the request stays under way.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", "" + silent.getLocalPort());
            Phone.menuKey(-2);
            Phone.menuKey(-5);
            try (Socket request = silent.accept()) {
                // -7 has no effect while the request runs: the screen stays on 42 with only the
                // busy item.
                Phone.menuKey(-7);
                assertEquals(42, Phone.screen());
                assertEquals("[Trwa komunikacja...]", items());
            }
        }
        // Leaving the try blocks closes both sockets, so the request fails, and -7 leaves the
        // screen again.
        Phone.await("the failure", () -> midlet.canvas.canShowRanking);
        Phone.menuKey(-7);
        assertEquals(2, Phone.screen());
    }

    @Test
    public void aRankingThatArrivesInTwoPartsIsReadWhole() throws Exception {
        try (ServerSocket split = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", "" + split.getLocalPort());
            Phone.menuKey(-2);
            Phone.menuKey(-5);
            try (Socket request = split.accept()) {
                OutputStream reply = request.getOutputStream();
                // Content-Length 21 covers both writes, 10 bytes now and 11 after the pause, so a
                // reader that stopped at the first chunk would have only the count.
                reply.write("HTTP/1.1 200 OK\r\nContent-Length: 21\r\n\r\nGMRR-OK=1=".getBytes());
                reply.flush();
                Thread.sleep(300);
                reply.write("OLA=500.00=".getBytes());
                Phone.await("the reply", () -> midlet.canvas.canShowRanking);
            }
        }
        Phone.menuKey(-5);
        assertEquals("[1. OLA, 500, 2. empty1, -*-, 3. empty2, -*-]", items());
    }

    private String items() {
        return Arrays.toString(midlet.canvas.menuItems);
    }
}
