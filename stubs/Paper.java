// Stand-in for the game server world/paper.jar, a host program that is not rebuilt here.
// Started as the program starts it (java -Xms1536M -Xmx1536M -jar ./paper.jar gui, in world/): it plays
// one short session, counts it in sessions.txt in its working folder, prints a few lines and exits.
import java.nio.file.Files;
import java.nio.file.Path;

public class Paper {
    /**
     * Ignores args; a real server runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        Path sessions = Path.of("sessions.txt");
        int played = Files.exists(sessions) ? Integer.parseInt(Files.readString(sessions).trim()) : 0;
        System.out.println("Stand-in server starting, args: " + String.join(" ", args));
        Files.writeString(sessions, (played + 1) + "\n");
        System.out.println("Session " + (played + 1) + " played, world saved in " + Path.of("").toAbsolutePath());
        System.out.println("Stopping server");
    }
}
