/*
 * Shows a borderless, transparent splash window with a logo, keeps a cached copy of a client jar
 * under the user's home directory, and starts that jar as a separate Java process. The constructor
 * first compares the cached file's timestamp and size with the server's response headers. If the
 * cache is current it launches at once; otherwise a background thread streams the jar into a
 * ".part" file, updating the shared progress fields that the inner panel paints. It then renames
 * the file over the cache and launches, which ends this JVM.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Splash extends JFrame {

	/**
	 * The downloadUrl system property overrides this address; the constant is used only when the
	 * property is absent.
	 */
	private static String downloadUrl = System.getProperty("downloadUrl", "https://downloads.example/download/client.jar");

	private static String fileName = "client.jar";

	private static String saveDirectory = System.getProperty("user.home") + "/FPCache/";

	private BufferedImage image;
	private String progressText;
	/**
	 * Written by the download thread and read by paintComponent; holds the percentage derived from
	 * bytes read over the content length.
	 */
	int progressV;
	
	public static URL url;
	public class ImagePanel extends JPanel {
	    public ImagePanel() {
	        setOpaque(false);
	        setLayout(new GridBagLayout());
	    }
	    @Override
	    protected void paintComponent(Graphics g) {
	    	// Only drawn while a download is in progress
	    	if(!(progressV >0 &&progressV < 100)) return;
	    	// The panel paints only while its height, which the download loop shrinks, differs
	    	// from the image height.
	    	if (getHeight() != image.getHeight()) {
	    		super.paintComponent(g);
	            g.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), this);
	    	    g.setFont(new Font("Arial", Font.BOLD, 20));
	    	    g.drawString(progressText, 40, 40);
	    	}
	    }
	    @Override
	    public Dimension getPreferredSize() {
	        return new Dimension(image.getWidth(), image.getHeight());
	    }
	}
	public Splash() {
		super("Splash");
		File cacheFile = new File(saveDirectory + fileName);
		try {
			url = new URL(downloadUrl);
			image = ImageIO
	                .read(getClass().getResourceAsStream("/img/logo.png"));
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
		ImagePanel panel = new ImagePanel();
		getContentPane().add(panel);
		setUndecorated(true);
		this.pack();
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.setLocationRelativeTo(null);
		this.setBackground(new Color(0,0,0,0));     
		try {    
			// mkdir creates only the last directory level, so the home directory must already
			// exist; a failure only shows a message and execution continues.
			if (!cacheFile.exists()) {
	            File dir = new File(saveDirectory); 
	            if (!dir.exists()) {
	                if (!dir.mkdir()) {
	                   JOptionPane.showMessageDialog(this, "Failed to create directory! Report this error to the Staff please.");
	                }
	            }
	        }
			if (cacheFile.exists()) {
				// Skip the download when the cached jar is up to date
				HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.addRequestProperty("User-Agent", "Mozilla/4.76");
				httpConnection.connect();
				long lastMod = httpConnection.getLastModified();
				int localLength = (int) cacheFile.length();
				int onlineLength = httpConnection.getContentLength();
				// The cache counts as current when the server's Last-Modified is not newer than
				// the file, the file is non-empty, and the sizes match or no length was sent
				// (getContentLength returns -1 when unknown). Any exception here falls through to
				// a fresh download.
				if (lastMod <= cacheFile.lastModified() && localLength != 0 && (onlineLength <= 0 || localLength == onlineLength)) {
					startApplication();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Thread t = new Thread() {
            @Override
            public void run() {
                InputStream input = null;
                OutputStream output = null;
                try {
                    // Writing to a ".part" file keeps a partly written jar from replacing the
                    // cached one.
                    output = new BufferedOutputStream(new FileOutputStream(saveDirectory + fileName + ".part"));
                    HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
					httpConnection.addRequestProperty("User-Agent", "Mozilla/4.76");
					input = httpConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    long downloaded = 0;
                    int read;
                    int length = httpConnection.getContentLength();
                    while ((read = input.read(buffer)) != -1) {
                    	output.write(buffer, 0, read);
                        downloaded += read;
                        // Example: 512000 of 1024000 bytes gives a state of 0.5, so the panel
                        // becomes half the image height and the text reads 50%.
                        double state = ((double) downloaded)/length;
                        panel.setSize(image.getWidth(), (int)(image.getHeight() * state));
                        progressV = (int)(100 * state);
                        // Any value of 99 or more is shown as 100%.
                        progressText = (progressV < 99 ? progressV + "%" : "100%");
                    }
                    // A short download throws before the move, so the previous cached jar stays in
                    // place.
                    if (length > 0 && downloaded < length) throw new IOException("Download incomplete");
                    output.close();
                    Files.move(new File(saveDirectory + fileName + ".part").toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try { 
                        if (input != null) {
                            input.close();
                        }
                        if (output != null) {
                            output.close(); 
                        }
                        // The finally block launches whatever cached jar exists, even when the
                        // download threw; the one-second pause comes first.
                        sleep(1000);
                        startApplication();
                    } catch (IOException | InterruptedException e) {}
                }
            }
        };
        t.start();
	}
	
	public static void main(String[] args) {
		new Splash().setVisible(true);
	}

	public static void startApplication() {
		try {
			Runtime r = Runtime.getRuntime();
			// Runs the cached jar with the "java" found on the PATH; this JVM exits one second
			// after starting it.
			String[] cmdarray = new String[] { "java", "-jar", saveDirectory + fileName };
			r.exec(cmdarray);
			Thread.sleep(1000);
			System.exit(0);
		} catch (Throwable t) {
			// Reached only if exec or sleep throws, in which case the splash process keeps
			// running.
			JOptionPane.showMessageDialog(null,"error runTime");
			t.printStackTrace();
		}
	}
}
