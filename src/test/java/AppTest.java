/*
 * Drives App end to end against a temporary bare Git repository. Setup seeds the remote with a
 * shared world and clones it as machine alice. Each test then starts App on its own thread,
 * pointed at a clone, and answers the Swing dialogs App shows by finding the visible JOptionPane
 * and setting its value. Results are checked through the remote's commit subjects, files at given
 * commits, and an exit status that a replaced SecurityManager records instead of letting
 * System.exit end the test JVM. start must set App's path before App is built, and the answers
 * must come in the order App shows its dialogs.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of shared/JOBS.md on clones of a temporary bare repository, answering App's dialogs. */
class AppTest {

    @TempDir
    Path tmp;
    Path remote;
    Path clone;
    /**
     * Written on App's thread by the security manager and read on the test thread, hence volatile;
     * null means no exit was attempted.
     */
    static volatile Integer exitStatus;

    @BeforeEach
    void sharedWorld() throws Exception {
        remote = tmp.resolve("remote.git");
        git(tmp, "init", "-q", "--bare", remote.toString());
        // The seed clone commits the host file, .gitignore and world/paper.jar, so every later
        // clone starts from the commit "shared world"; it gets no this-host-name.txt because
        // hostName is null.
        Path seed = cloneAs("seed", null);
        Files.createDirectories(seed.resolve("data"));
        Files.createDirectories(seed.resolve("world"));
        Files.copy(Path.of("data/current-host.txt"), seed.resolve("data/current-host.txt"));
        Files.copy(Path.of(".gitignore"), seed.resolve(".gitignore"));
        Files.copy(Path.of("target/paper.jar"), seed.resolve("world/paper.jar"));
        git(seed, "add", ".");
        git(seed, "commit", "-qm", "shared world");
        git(seed, "push", "-q", "origin", "HEAD");
        clone = cloneAs("machine", "alice");
        exitStatus = null;
        // Every permission passes except exit: checkExit stores the status and throws, so an exit
        // call unwinds the calling thread instead of stopping the JVM running the tests.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus = status;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @AfterEach
    void allowExit() {
        // Removing the manager keeps one test's exit capture from carrying into the next.
        System.setSecurityManager(null);
    }

    @Test
    void startOutsideARepositoryEndsWithStatus1() throws Exception {
        run(Files.createDirectories(tmp.resolve("plain")), "repository not found", JOptionPane.OK_OPTION);
        assertEquals(1, exitStatus);
    }

    @Test
    void firstStartAsksForAUsableNameAndKeepsIt() throws Exception {
        Files.delete(clone.resolve("data/this-host-name.txt"));
        // Empty input and "none" each bring back the same prompt; only "alice" is accepted and
        // written to the file checked below.
        run(clone, "Set your host name", "", "Set your host name", "none", "Set your host name", "alice",
                "Want to host?", JOptionPane.NO_OPTION);
        assertEquals("alice", Files.readString(clone.resolve("data/this-host-name.txt")));
        // A second start skips the name prompt, and declining leaves the remote at the seed
        // commit.
        run(clone, "Want to host?", JOptionPane.NO_OPTION);
        assertEquals("shared world\n", remoteLog());
    }

    @Test
    void claimHostAndSaveTheWorld() throws Exception {
        run(clone, "Want to host?", JOptionPane.YES_OPTION, "World Saved", JOptionPane.OK_OPTION);
        // Hosting adds two commits, listed newest first: "alice lock" sets the host file to alice,
        // and "alice world" sets it back to none after paper.jar has played one session.
        assertEquals("alice world\nalice lock\nshared world\n", remoteLog());
        assertEquals("alice", git(remote, "show", "HEAD~1:data/current-host.txt"));
        assertEquals("none", git(remote, "show", "HEAD:data/current-host.txt"));
        assertEquals("1\n", git(remote, "show", "HEAD:world/sessions.txt"));
        String committed = git(remote, "log", "--name-only", "--format=");
        // Per-machine files, the own name and lock.txt, must appear in no commit.
        assertFalse(committed.contains("data/this-host-name.txt") || committed.contains("data/lock.txt"), committed);

        Thread app = start(clone);
        dialog("Want to host?");
        // bob pushes his claim while App waits on the question, so alice's yes ends in a Git Save
        // error and the world does not run again, leaving sessions.txt at 1.
        claimElsewhere("bob");
        answer("Want to host?", JOptionPane.YES_OPTION);
        answer("Git Save error", JOptionPane.OK_OPTION);
        app.join(30000);
        assertEquals("1\n", Files.readString(clone.resolve("world/sessions.txt")));
        run(clone, "bob is hosting", JOptionPane.OK_OPTION);
        assertEquals("bob lock\nalice world\nalice lock\nshared world\n", remoteLog());
    }

    @Test
    void anotherMachinesClaimIsShownAfterThePull() throws Exception {
        claimElsewhere("bob");
        run(clone, "bob is hosting", JOptionPane.OK_OPTION);
        assertEquals("bob lock\nshared world\n", remoteLog());
    }

    @Test
    void ownNameLeftBehindIsFreedOnlyWhenNotHosting() throws Exception {
        // Leaves alice recorded as host on the remote, as if an earlier run on this machine had
        // not released it.
        Files.writeString(clone.resolve("data/current-host.txt"), "alice");
        git(clone, "commit", "-qam", "alice lock");
        git(clone, "push", "-q");
        run(clone, "Are you hosting?", "I'm hosting");
        assertEquals("alice lock\nshared world\n", remoteLog());
        // Saying this machine is not hosting makes App commit "alice bad-close", which sets the
        // host back to none; saying it is hosting changed nothing above.
        run(clone, "Are you hosting?", "I'm not hosting");
        assertEquals("alice bad-close\nalice lock\nshared world\n", remoteLog());
        assertEquals("none", git(remote, "show", "HEAD:data/current-host.txt"));
    }

    @Test
    void secondInstanceOnTheSameMachineDoesNothing() throws Exception {
        Thread app = start(clone);
        dialog("Want to host?");
        // A separate JVM started in the same clone while the first instance waits must end by
        // itself within 30 seconds, and neither instance commits anything.
        Process second = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "App")
                .directory(clone.toFile()).inheritIO().start();
        boolean ended = second.waitFor(30, TimeUnit.SECONDS);
        // Ends the second process if it is still running, so it cannot outlive the test.
        second.destroyForcibly();
        answer("Want to host?", JOptionPane.NO_OPTION);
        app.join(30000);
        assertTrue(ended, "the second instance kept running");
        assertEquals("shared world\n", remoteLog());
    }

    @Test
    void failuresTheCodeHandles() throws Exception {
        Files.delete(clone.resolve("data/current-host.txt"));
        git(clone, "commit", "-qam", "no host file");
        run(clone, "Current host file is not found", JOptionPane.OK_OPTION);
        assertEquals(1, exitStatus);

        Path offline = cloneAs("offline", "alice");
        // The pull fails because origin points at a missing repository; App exits with 0, and the
        // clone keeps only the seed commit.
        git(offline, "remote", "set-url", "origin", tmp.resolve("missing.git").toString());
        run(offline, "git pull error", JOptionPane.OK_OPTION);
        assertEquals(0, exitStatus);
        assertEquals("shared world\n", git(offline, "log", "--format=%s"));

        Path unpushable = cloneAs("unpushable", "alice");
        // Only the push URL is broken, so the pull succeeds, but saving the claim fails and the
        // remote stays unchanged.
        git(unpushable, "config", "remote.origin.pushurl", tmp.resolve("missing.git").toString());
        run(unpushable, "Want to host?", JOptionPane.YES_OPTION, "Git Save error", JOptionPane.OK_OPTION);
        assertEquals("shared world\n", remoteLog());
    }

    /** Clones the remote as one machine's folder, named hostName when that is given. */
    private Path cloneAs(String folder, String hostName) throws Exception {
        Path dir = tmp.resolve(folder);
        git(tmp, "clone", "-q", remote.toString(), dir.toString());
        if (hostName != null)
            Files.writeString(dir.resolve("data/this-host-name.txt"), hostName);
        return dir;
    }

    /** Has another machine claim the slot and push its claim. */
    private void claimElsewhere(String hostName) throws Exception {
        Path other = cloneAs(hostName, hostName);
        Files.writeString(other.resolve("data/current-host.txt"), hostName);
        git(other, "commit", "-qam", hostName + " lock");
        git(other, "push", "-q");
    }

    /** Starts the program as if from the root of dir, on a thread of its own. */
    private static Thread start(Path dir) throws Exception {
        Field gitPath = App.class.getDeclaredField("gitPath");
        gitPath.setAccessible(true);
        // Set before App is constructed, ending in the separator, e.g. .../machine/ for the alice
        // clone.
        gitPath.set(null, dir.toString() + File.separator);
        // The thread's whole body is App's constructor, so the thread ends when construction
        // returns or when an exit's SecurityException unwinds it.
        Thread app = new Thread(App::new);
        app.start();
        return app;
    }

    /** Starts the program in dir, answers its dialogs (message, answer, ...) in turn and waits for its end. */
    private static void run(Path dir, Object... dialogs) throws Exception {
        Thread app = start(dir);
        // dialogs holds message and answer pairs, so its length must be even; ("Want to host?",
        // YES_OPTION, "World Saved", OK_OPTION) answers two dialogs in turn.
        for (int i = 0; i < dialogs.length; i += 2)
            answer((String) dialogs[i], dialogs[i + 1]);
        // Waits at most 30 seconds and does not fail if App is still running; the assertions that
        // follow catch that.
        app.join(30000);
    }

    /** Waits for the showing dialog and checks that its message begins with the one expected. */
    private static JOptionPane dialog(String message) throws Exception {
        JOptionPane[] showing = new JOptionPane[1];
        // Polls every 100 ms for up to 600 tries, about 60 seconds, before the assertion below
        // fails.
        for (int tries = 0; tries < 600 && showing[0] == null; tries++) {
            Thread.sleep(100);
            // Windows are read on the event dispatch thread; if several dialogs show, the last one
            // found wins, and its first content component is taken to be the JOptionPane.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows())
                    if (window.isShowing() && window instanceof JDialog)
                        showing[0] = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
            });
        }
        assertNotNull(showing[0], "no dialog showed: " + message);
        // Only a prefix is compared, so "bob is hosting" matches a longer message.
        assertTrue(String.valueOf(showing[0].getMessage()).startsWith(message), "dialog: " + showing[0].getMessage());
        return showing[0];
    }

    /** Answers the showing dialog: value is the input of an input dialog, else the button chosen. */
    private static void answer(String message, Object value) throws Exception {
        JOptionPane pane = dialog(message);
        SwingUtilities.invokeAndWait(() -> {
            if (pane.getWantsInput()) {
                pane.setInputValue(value);
                pane.setValue(JOptionPane.OK_OPTION);
            } else
                pane.setValue(value);
        });
    }

    /** Runs git in dir and returns what it printed. */
    private static String git(Path dir, String... args) throws Exception {
        // A name and email given on each command let commits succeed without any global Git
        // configuration.
        List<String> command = new ArrayList<>(List.of("git", "-c", "user.name=test", "-c", "user.email=test@localhost"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output, with stderr merged in, is read to its end before waitFor so a full pipe
        // cannot stall git, and it serves as the failure message when the exit code is not 0.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    private String remoteLog() throws Exception {
        // Commit subjects, newest first and one per line, e.g. "bob lock\nshared world\n".
        return git(remote, "log", "--format=%s");
    }
}
