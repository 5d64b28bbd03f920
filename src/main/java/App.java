/*
 * Coordinates which machine runs a shared game server whose world is kept in a git repository. The
 * constructor opens the repository in the working directory, loads or asks for this machine's
 * name, and takes an exclusive file lock so that a second copy started on the same repository
 * exits. lockedStart then pulls and reads the committed host name. It either claims hosting, runs
 * the server until it exits, clears the claim and commits the world, or reports who is hosting. In
 * lockedStart, each write to data/current-host.txt is followed by saveChanges, which commits and
 * pushes so other machines see the new state on their next pull.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Scanner;

import javax.swing.JOptionPane;

import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class App {

    private String myHostName;
    private Git git;

    /**
     * Relative to the process working directory; every path is built by string concatenation, so
     * this must end with a separator.
     */
    private static String gitPath = "./";

    public static void main(String[] args) throws Exception {
        new App();
    }

    /**
     * openRepo must run first because later steps use git, and loadMyHostName must run before
     * lockedStart, which writes myHostName into the host claim and the commit messages.
     */
    public App() {
        openRepo();
        loadMyHostName();

        try {
            RandomAccessFile file = new RandomAccessFile(new File(gitPath + "data/lock.txt"), "rw");
            FileChannel fc = file.getChannel();
            try {
                // tryLock never blocks. It returns null when another process holds the lock, and
                // throws OverlappingFileLockException if this JVM does; either way the app exits quietly.
                FileLock lock = fc.tryLock();
                if (lock == null)
                    System.exit(0);
                lock.isValid();
                lockedStart();
                // The lock is released only after lockedStart returns, so the whole session,
                // including the server run, is exclusive.
                lock.release();
            } catch (OverlappingFileLockException e) {
                System.exit(0);
            }
            file.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the lock to be held and both git and myHostName to be set.
     */
    public void lockedStart() {
        updateRepo();

        String currentHost = getCurrentHost();

        // "none" is the marker for a free slot, which is why createHostName refuses it as a
        // machine name.
        if (currentHost.equals("none")) {
            int reply = JOptionPane.showConfirmDialog(null, "Want to host?", "Nobody is hosting", JOptionPane.YES_NO_OPTION);
            if (reply == JOptionPane.YES_OPTION) {
                // The claim is committed and pushed before the server starts, so other machines
                // see this host before any world changes exist. A claim that did not reach the
                // remote is taken back, and the server is not started.
                setCurrentHost(myHostName);
                if (saveChanges("lock")) {
                    try {
                        // Drops the claim commit made by saveChanges and resets current-host.txt
                        // to its previous committed content, so the working copy agrees with the
                        // remote again.
                        git.reset().setMode(ResetType.HARD).setRef("HEAD~1").call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Fixes the heap at 1536 MB for both initial and maximum size, and runs from
                // world/ so the server's files resolve there.
                ProcessBuilder pb = new ProcessBuilder("java", "-Xms1536M", "-Xmx1536M", "-jar", "./paper.jar", "gui");
                pb.directory(new File(gitPath + "world/"));
                try {
                    Process p = pb.start();
                    // Blocks until the server closes its standard output, so the claim is cleared
                    // and the world committed only after the server stops.
                    printResults(p);
                } catch (IOException e) {
                    errorDialog("IOExceptionJava when command java -jar");
                }
                setCurrentHost("none");
                saveChanges("world");
                JOptionPane.showMessageDialog(null, "World Saved");
            }
        } else {
            if (currentHost.equals(myHostName)) {
                String options[] = { "I'm hosting", "I'm not hosting" };
                int r = JOptionPane.showOptionDialog(null, "Are you hosting?\n If not it could be a bad closed session.",
                        "", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
                if (r == 1) {
                    setCurrentHost("none");
                    saveChanges("bad-close");
                }
            } else {
                JOptionPane.showMessageDialog(null, currentHost + " is hosting");
            }
        }
    }

    /**
     * Copies each line of the child's standard output to this console until end of stream.
     */
    private static void printResults(Process process) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = "";
        while ((line = reader.readLine()) != null) {
            System.out.println(line);
        }
    }

    /**
     * A failed pull ends the app with status 0, so no session starts on data that may be stale.
     */
    private void updateRepo() {
        try {
            git.pull().call();
        } catch (Exception e) {
            errorDialog("git pull error");
            e.printStackTrace();
            System.exit(0);
        }
    }

    private String getCurrentHost() {
        try {
            // Restores the file from the index and discards local edits, so the pull below does
            // not conflict on it and the read reflects the remote.
            git.checkout().addPath("data/current-host.txt").call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateRepo();
        String currentHost = "";
        try {
            Scanner myReader = new Scanner(new File(gitPath + "data/current-host.txt"));
            if (myReader.hasNextLine()) {
                currentHost = myReader.nextLine();
            }
            myReader.close();
        } catch (FileNotFoundException e) {
        }
        // A missing file or an empty first line ends the app with status 1, so the final return is
        // reached only if exit returns.
        if (currentHost.equals("") || currentHost == null) {
            errorDialog("Current host file is not found");
            System.exit(1);
        } else
            return currentHost;
        return "";
    }

    /**
     * Replaces the whole file with the name and no newline; getCurrentHost reads back only the
     * first line, e.g. "host-a".
     */
    private void setCurrentHost(String name) {
        try {
            FileWriter myWriter = new FileWriter(gitPath + "data/current-host.txt");
            myWriter.write(name);
            myWriter.close();
        } catch (IOException e) {
            errorDialog("Current host file is not found");
            createHostName();
        }
    }

    private void openRepo() {
        try {
            FileRepositoryBuilder repoBuilder = new FileRepositoryBuilder();
            // Makes build throw when .git is absent instead of creating a new repository.
            repoBuilder.setMustExist(true);
            repoBuilder.setGitDir(new File(gitPath + ".git"));
            Repository repo = repoBuilder.build();
            git = new Git(repo);
        } catch (IOException e) {
            errorDialog("repository not found");
            e.printStackTrace();
            System.exit(1);
        }
    }

    private void loadMyHostName() {
        try {
            File hostNameFile = new File(gitPath + "data/this-host-name.txt");
            Scanner myReader = new Scanner(hostNameFile);
            if (myReader.hasNextLine()) {
                myHostName = myReader.nextLine();
            } else
                createHostName();
            // A name from the file is kept only if it is non-empty and not the "none" marker.
            if (myHostName == null || myHostName.equals("") || myHostName.equals("none"))
                createHostName();
            myReader.close();
        } catch (FileNotFoundException e) {
            createHostName();
        }
    }

    private void createHostName() {
        // Keeps prompting while the entry is empty or "none"; Cancel returns null and exits.
        while (myHostName == null || myHostName.equals("") || myHostName.equals("none")) {
            myHostName = JOptionPane.showInputDialog(null, "Set your host name", "Init Host");
            if (myHostName == null)
                System.exit(0);
        }
        try {
            FileWriter myWriter = new FileWriter(gitPath + "data/this-host-name.txt");
            myWriter.write(myHostName);
            myWriter.close();
        } catch (IOException e) {
            errorDialog("error on creating this-host-name.txt file");
            e.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * Returns true on failure and false on success; a push that the remote rejects is a failure.
     * On failure the error is only shown, and the caller decides whether to carry on.
     */
    private boolean saveChanges(String msg) {
        try {
            // The pattern "." stages every change in the working tree, so world files and host
            // files go into one commit.
            git.add().addFilepattern(".").call();
            CommitCommand commitCmd = git.commit();
            commitCmd.setCredentialsProvider(new UsernamePasswordCredentialsProvider("USERNAME", "PASSWORD"));
            commitCmd.setMessage(myHostName + " " + msg);
            commitCmd.call();

            PushCommand pushCmd = git.push();
            pushCmd.setCredentialsProvider(new UsernamePasswordCredentialsProvider("USERNAME", "PASSWORD"));
            // Any ref status other than OK or UP_TO_DATE, such as a rejection because another
            // machine pushed first, is thrown into the catch so the method returns true.
            for (PushResult result : pushCmd.call())
                for (RemoteRefUpdate update : result.getRemoteUpdates())
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE)
                        throw new IOException("push " + update.getRemoteName() + ": " + update.getStatus());
            return false;
        } catch (Exception e) {
            errorDialog("Git Save error");
            e.printStackTrace();
            return true;
        }
    }

    /**
     * A null parent centres the dialog on screen; the call blocks until it is dismissed.
     */
    private static void errorDialog(String errMsg) {
        JOptionPane.showMessageDialog(null, errMsg, "Failure", JOptionPane.ERROR_MESSAGE);
    }
}
