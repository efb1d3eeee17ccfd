/*
 * Runs the game's application lifecycle, keeps the best score, settings, player name and any
 * unfinished game in the newest record of the BUNKER record store, and sends ranking requests over
 * HTTP on a background thread. update builds everything once: it sets the default name, loads the
 * stored record, then creates the GameCanvas and the BunkerCanvas that render shows. A game
 * restored from the store waits in savedGame until resumeGame swaps it in or startNewGame discards
 * it. LoaderThread calls fetchText, which returns the body through responseText and clears
 * loading. The thread then writes the outcome into the canvas menu fields.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class ParaMIDlet extends GameMidlet {

    /**
     * The game currently shown; startNewGame replaces it, and resumeGame swaps in savedGame when
     * there is one.
     */
    private GameCanvas game;
    /**
     * Set by loadState when the stored record holds game data; it is cleared once that game is
     * resumed or discarded.
     */
    private GameCanvas savedGame;
    Image mountainImage = null;
    public int bestScore;
    public String playerName = new String();
    public boolean paused = false;
    public boolean soundOn;
    public boolean vibraOn;
    public boolean hasSavedGame = false; // czy jest od czego wznawiac

    /**
     * Guards update so that loading and canvas creation happen on the first call only.
     */
    private boolean loaded = false;
    Displayable currentScreen;
    public BunkerCanvas canvas;
    public FontRenderer font = new FontRenderer();
    public LoaderThread loader;
    /**
     * LoaderThread does nothing unless this is set, and clears it after showing a result.
     */
    public boolean waitingForResponse;
    public String serverReply, requestUrl;
    private boolean succeeded;
    public int elapsed = 0;

    boolean resultPending;

    public ParaMIDlet() {
        GameCanvas.imagesLoaded = false;
        paused = false;
    }

    /**
     * SoundManager setup and the reset of succeeded run on every call; only the block below is
     * one-time.
     */
    protected void update() {
        SoundManager.initialize(this);
        setSucceeded(false);
        if (!loaded) {
            // The default name is set before loadState, so a name read from the store replaces it.
            playerName = "GRACZ";
            loadState();
            game = new GameCanvas(this, true);
            canvas = new BunkerCanvas(this);
            loaded = true;
        }
    }

    protected void render() {
        GameMidlet.display = Display.getDisplay(this);
        // The canvas loop is started before the canvas is made current.
        canvas.startLoop();
        GameMidlet.display.setCurrent(canvas);
    }

    protected void startApp() {
        setLightsOn();
    }

    public void setLightsOn() {
        try {
            // Light 0 is set to level 100, full brightness; any exception from the device call is
            // ignored.
            DeviceControl.setLights(0, 100);
        } catch (Exception error) {
        }
    }

    protected void pauseApp() {
        // The game is paused before the platform is told the MIDlet has paused.
        game.pauseGame();
        notifyPaused();
    }

    protected void destroyApp(boolean unconditional) {
        game.stopGame();
        // Saving must come before notifyDestroyed, after which the MIDlet may no longer run.
        saveState();
        notifyDestroyed();
    }

    /**
     * Record layout: int score, boolean sound, boolean vibration, UTF name, then game data only
     * while a game is in progress. loadState reads the same fields in the same order. If an IOException
     * occurs, whatever was written so far is still stored.
     */
    public void saveState() {
        ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(bOutputStream);
        byte[] data;

        try {
            dataOutputStream.writeInt(bestScore);
            dataOutputStream.writeBoolean(soundOn);
            dataOutputStream.writeBoolean(vibraOn);
            dataOutputStream.writeUTF(playerName);
            // A restored game that was not continued yet is still the game in progress.
            if (canvas.isGameInProgress()) {
                (savedGame != null ? savedGame : game).save(dataOutputStream);
            }
        } catch (IOException e) {
        }

        // stworzyc tablice bajtow
        data = bOutputStream.toByteArray();

        // Starts as null so the finally block closes the store only if it was opened.
        RecordStore RS = null;
        try {
            // open record store (create if not exist)
            RS = RecordStore.openRecordStore("BUNKER", true);

            // nadpisanie ostatniego rekordu
            if (RS.getNumRecords() != 0) {
                // The newest ID issued is one below getNextRecordID, so the record written last is
                // removed and the new one replaces it.
                RS.deleteRecord(RS.getNextRecordID() - 1);
            }

            // add record to record store
            RS.addRecord(data, 0, data.length);
        } catch (RecordStoreNotFoundException recordStoreNotFoundException) {
            // The specific exceptions are caught before RecordStoreException, which must come last
            // because a catch of a subclass after its superclass does not compile.
            System.out.println("Rms not found.");
        } catch (RecordStoreNotOpenException recordStoreNotOpenException) {
            System.out.println("Rms not open.");
        } catch (RecordStoreFullException recordStoreFullException) {
            System.out.println("Rms full.");
        } catch (RecordStoreException recordStoreException) {
            System.out.println("Rms exception (other than: not open, full and doesn't exist).");
        } finally {
            // close record store, also when adding or deleting failed
            try {
                if (RS != null) {
                    RS.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }

    /**
     * Reads the newest record back in saveState order. With no record, it falls back to score 0
     * with sound and vibration on. If a read fails, fields already read keep their new values and
     * hasSavedGame stays false.
     */
    public void loadState() {

        byte[] data = null;
        ByteArrayInputStream bInputStream = null;
        DataInputStream dataInputStream = null;

        try {
            // Opening with create set makes an empty store on first run, and an empty store leaves
            // data null.
            RecordStore RS = RecordStore.openRecordStore("BUNKER", true);
            if (RS.getNumRecords() != 0) {
                // Reads the ID one below the next ID, the same record that saveState replaces.
                data = RS.getRecord(RS.getNextRecordID() - 1);
            }
            RS.closeRecordStore();
        } catch (RecordStoreException recordStoreException) {
        }

        // Each stream is built only if the stage before it exists, so with no record
        // dataInputStream stays null and the defaults branch runs.
        if (data != null) {
            bInputStream = new ByteArrayInputStream(data);
        }
        if (bInputStream != null) {
            dataInputStream = new DataInputStream(bInputStream);
        }
        try {

            if (dataInputStream != null) {
                bestScore = dataInputStream.readInt();
                soundOn = dataInputStream.readBoolean();
                vibraOn = dataInputStream.readBoolean();
                playerName = dataInputStream.readUTF();
                // The game is read from the rest of the stream, after the name, and hasSavedGame
                // is set only if this finishes without an exception.
                savedGame = new GameCanvas(this, dataInputStream);
                hasSavedGame = true;
            } else {
                // playerName is not reset here, so it keeps the default set in update.
                bestScore = 0;
                soundOn = true;
                vibraOn = true;
                savedGame = null;
            }
        } catch (IOException e) {
        }

    }

    public final void showScreen(Displayable screen) {
        currentScreen = screen;
        Display.getDisplay(this).setCurrent(currentScreen);
    }

    public GameCanvas getGame() {
        return game;
    }

    public void startNewGame() {
        // If loading fails the image stays null, so the next call tries again.
        if (mountainImage == null) {
            try {
                mountainImage = Image.createImage("/Mountain.png");
            } catch (Exception e) {
            }
        }

        // The restored game is dropped, so from now on saveState writes the new game.
        if (savedGame != null) {
            savedGame.stopGame();
            savedGame = null;
        }
        game = new GameCanvas(this, false);
        game.startGame();
        paused = false;
        canvas.setGameInProgress(true);
        game.exiting = false;
        Display.getDisplay(this).setCurrent(game);

    }

    public void resumeGame() {
        if (mountainImage == null) {
            try {
                mountainImage = Image.createImage("/Mountain.png");
            } catch (Exception e) {
            }
        }

        // With a restored game, the current game is stopped and the restored one takes its place
        // and is started; both paths then pause the current game before showing it.
        if (savedGame != null) {
            game.stopGame();
            game = savedGame;
            savedGame = null;
            game.startGame(); // wczytane wartosci
        }
        game.pauseGame();
        game.exiting = false;
        Display.getDisplay(this).setCurrent(game);
    }

    public void startRequest() {
        resultPending = true;
        // A new thread is created on each call.
        loader = new LoaderThread(this);
        loader.start();
    }

    /**
     * Sends one ranking request when waitingForResponse is set, then shows MSG_SENDOK,
     * MSG_ALREADYSENT or MSG_SENDFAILED on the canvas.
     */
    private static class LoaderThread extends Thread {
        private final ParaMIDlet midlet;
        private long startTime;
        private long endTime;

        private LoaderThread(ParaMIDlet midlet) {
            this.midlet = midlet;
        }

        @Override
        public synchronized void run() {
            // okraglenie czasu, zeby nie bylo za szybko
            startTime = System.currentTimeMillis();
            // The two times are taken back to back, so the difference is near 0 and the thread
            // sleeps close to 100 ms; a difference of 30 would sleep 70.
            endTime = System.currentTimeMillis();
            if (endTime - startTime < 100) {
                try {
                    Thread.sleep(100 - (endTime - startTime));
                } catch (InterruptedException e) {
                }
            }
            startTime = System.currentTimeMillis();

            if (midlet.waitingForResponse) {

                // pobieranie danych do serwisu
                midlet.setSucceeded(false);

                // These are cleared before the fetch, so a reply from an earlier request is not
                // taken as fresh.
                midlet.serverReply = midlet.responseText = null;
                midlet.canvas.rankingLoaded = false;
                // fetchText runs on this same thread and clears loading in its finally block, so
                // loading is already false when the loop below is reached.
                midlet.loading = true;
                midlet.fetchText(midlet.requestUrl);
                while (midlet.loading) {
                }
                // Stays null if the fetch failed, because responseText was cleared before the
                // fetch.
                midlet.serverReply = midlet.responseText;

                if (midlet.serverReply != null) {
                    // For a score sent, a reply counts as success only if it starts with "INF".
                    // For a ranking request, parseServerReply decides through rankingLoaded. The
                    // succeeded flag carries the result.
                    if (!midlet.rankingRequest) {
                        midlet.setSucceeded(midlet.serverReply.startsWith("INF"));

                        if (midlet.hasSucceeded()) {
                            midlet.canvas.menuItems = midlet.canvas.MSG_SENDOK;
                            midlet.canvas.printCursorOnField = true;
                            // The cursor goes to the last menu item.
                            midlet.canvas.cursorPointerOnField = midlet.canvas.menuItems.length - 1;
                            midlet.canvas.canShowRanking = true;
                            midlet.canvas.repaint();
                        } else {
                            midlet.canvas.menuItems = midlet.canvas.MSG_SENDFAILED;
                            midlet.canvas.cursorPointerOnField = midlet.canvas.menuItems.length - 1;
                            midlet.canvas.printCursorOnField = true;
                            midlet.canvas.canShowRanking = true;
                            midlet.canvas.repaint();
                        }
                    }
                    else {
                        midlet.canvas.parseServerReply(midlet.serverReply);

                        // aktualizacja po pobraniu
                        midlet.setSucceeded(midlet.canvas.rankingLoaded);
                        if (midlet.hasSucceeded()) {
                            midlet.canvas.menuItems = midlet.canvas.MSG_ALREADYSENT;
                            // Here the cursor goes to the second-to-last item instead.
                            midlet.canvas.cursorPointerOnField = midlet.canvas.menuItems.length - 2;
                            midlet.canvas.printCursorOnField = true;
                            midlet.canvas.canShowRanking = true;
                            midlet.canvas.repaint();
                        } else {
                            midlet.canvas.menuItems = midlet.canvas.MSG_SENDFAILED;
                            midlet.canvas.cursorPointerOnField = midlet.canvas.menuItems.length - 1;
                            midlet.canvas.printCursorOnField = true;
                            midlet.canvas.canShowRanking = true;
                            midlet.canvas.repaint();
                        }
                    }
                } // rezygnacja serwisu
                else {
                    // No reply at all is shown the same way as a failed send.
                    midlet.canvas.menuItems = midlet.canvas.MSG_SENDFAILED;
                    midlet.canvas.cursorPointerOnField = midlet.canvas.menuItems.length - 1;
                    midlet.canvas.printCursorOnField = true;
                    midlet.canvas.canShowRanking = true;
                    midlet.canvas.repaint();
                }

                // Cleared so that a later thread does nothing unless a caller sets the flag again.
                midlet.waitingForResponse = false;
            }

        }
    }
    /**
     * Set by LoaderThread before fetchText and cleared by fetchText on every path.
     */
    private boolean loading;
    String responseText = null;
    /**
     * Selects how LoaderThread reads the reply: as a ranking to parse, or as the answer to a score
     * submission.
     */
    public boolean rankingRequest = false;

    /**
     * Both accessors lock the MIDlet, since the loader thread and other code read and write
     * succeeded.
     */
    public synchronized boolean hasSucceeded() {
        return succeeded;
    }

    public synchronized void setSucceeded(boolean succeeded) {
        this.succeeded = succeeded;
    }

    public void fetchText(String url) {
        HttpConnection con = null;
        InputStream is = null;
        try {
            con = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
            if (con == null) {
                loading = false;
                return;
            }
            con.setRequestMethod(HttpConnection.GET);
            if (con == null) {
                loading = false;
                return;
            }

            is = con.openInputStream();
            if (is == null) {
                if (con != null) {
                    con.close();
                }
                loading = false;
                return;
            }

            if (con == null) {
                loading = false;
                return;
            }
            // A known length is read into one buffer, however many parts it arrives in; a shorter
            // body throws EOFException. A length of -1 means unknown, so bytes are read one at a
            // time until end of stream. Any other negative length throws
            // NegativeArraySizeException, which is caught below.
            int length = (int) con.getLength();
            if (length != -1) {
                byte[] data = new byte[length];
                new DataInputStream(is).readFully(data);
                // new String(byte[]) decodes with the platform default character encoding.
                responseText = new String(data);
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ch;
                while ((ch = is.read()) != -1) {
                    baos.write(ch);
                }
                responseText = new String(baos.toByteArray());
                baos.close();
            }

            // The stream and connection are closed here and set to null, so the finally block does
            // not close them again.
            if (is != null) {
                is.close();
                is = null;
            }
            if (con != null) {
                con.close();
                con = null;
            }
            loading = false;

        } catch (IOException e) {
            loading = false;
        } catch (NegativeArraySizeException e) {
            loading = false;
        } catch (Exception e) {
            loading = false;
        } finally {
            // The cleanup is wrapped in its own try, so a failing close still clears loading.
            try {
                if (is != null) {
                    is.close();
                }
                if (con != null) {
                    con.close();
                }
                loading = false;
            } catch (java.io.IOException ioe) {
                loading = false;
            } catch (NegativeArraySizeException e) {
                loading = false;
            } catch (Exception e) {
                loading = false;
            }
        }
    }
}
