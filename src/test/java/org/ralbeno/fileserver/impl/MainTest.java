/*
 * Starts the server from Properties, looks its FileService up in an RMI registry and drives each
 * remote call end to end, checking results through the service and on disk under a JUnit temp
 * directory.
 */
package org.ralbeno.fileserver.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralbeno.fileserver.FileService;

public class MainTest {

	@Test
	public void clientUsesEveryCallOverRmi(@TempDir Path root) throws Exception {
		// Pins the host name written into exported stubs so the client lookup reaches this
		// machine.
		System.setProperty("java.rmi.server.hostname", "localhost");
		int port;
		// Opening a socket on port 0 picks a free port; closing it at once leaves that number for
		// the registry.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Properties properties = new Properties();
		properties.setProperty(Main.KEY_ROOT_DIRECTORY, root.toString());
		properties.setProperty(Main.KEY_RMI_PORT, Integer.toString(port));
		properties.setProperty(Main.KEY_SERVICE_NAME, "files");
		new Main(properties).rebindService();

		FileService service = (FileService) LocateRegistry.getRegistry("localhost", port).lookup("files");
		assertFalse(service.testConnection().isEmpty());

		// Two chunks are saved, and the read of part 0 is expected to return them joined as one
		// array.
		assertTrue(service.saveFile(70000, Arrays.asList(new byte[] { 1, 2 }, new byte[] { 3 })));
		assertArrayEquals(new byte[] { 1, 2, 3 }, service.getFile(70000, 0));
		// 70000 = 273*256 + 112 and 273 mod 256 = 17, so the two-level base-256 layout puts it at
		// 17/112.
		assertEquals(root + "/17/112/70000", service.getLocalFilename(70000));
		assertTrue(new File(service.getLocalFilename(70000)).isFile());

		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_ARGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		assertTrue(service.saveFile(5, Arrays.asList(png.toByteArray())));
		// The 400x200 image scaled to fit 100x100 uses factor min(0.25, 0.5) = 0.25, giving
		// 100x50.
		BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(service.getScaledImage(5, 0, 100, 100)));
		assertEquals(100, thumbnail.getWidth());
		assertEquals(50, thumbnail.getHeight());

		// Id 6 was never saved, so both reads must yield null rather than throw.
		assertNull(service.getFile(6, 0));
		assertNull(service.getScaledImage(6, 0, 100, 100));

		assertTrue(service.deleteFile(70000));
		assertFalse(new File(service.getLocalFilename(70000)).exists());
	}
}
