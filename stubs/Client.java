// Stand-in for the game client that the launcher downloads and starts: it only marks, in its
// working directory, that it was started.
public class Client {
	public static void main(String[] args) throws Exception {
		new java.io.File("client.started").createNewFile();
	}
}
