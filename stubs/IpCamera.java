// A plain stand-in for the network camera that Videos views and steers (a device, not rebuilt here).
// java stubs/IpCamera.java PORT USER PASSWORD: listens on 127.0.0.1 only, answers only Basic USER:PASSWORD,
// draws /image.jpg at 320x240 or 640x480 by the last zoom and prints each command it accepts.
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.imageio.ImageIO;

public class IpCamera {
	static int zoom = 0;
	static int frame = 0;

	public static void main(String[] args) throws Exception {
		String key = "Basic " + Base64.getEncoder().encodeToString(
				(args[1] + ":" + args[2]).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String query = String.valueOf(exchange.getRequestURI().getRawQuery());
			byte[] body = null;
			int status = 404;
			if (!key.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
			} else if (path.equals("/image.jpg")) {
				body = picture();
				exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
				status = 200;
			} else if (path.equals("/command/setu.cgi") || path.equals("/setu.cgi")) {
				status = 400;
				if (path.equals("/setu.cgi") ? query.matches("zoom=[01]") : command(query)) {
					if (query.startsWith("zoom="))
						zoom = query.charAt(5) - '0';
					System.out.println(path + "?" + query);
					status = 200;
				}
			}
			exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	// envi=0|1, brig=0|2, or com0= a Pelco-D frame: FF, address, 4 command bytes, their sum modulo 256
	static boolean command(String query) {
		if (query.matches("envi=[01]|brig=[02]"))
			return true;
		if (!query.matches("com0=(?i)ff[0-9a-f]{12}"))
			return false;
		int sum = 0;
		for (int i = 7; i < 17; i += 2)
			sum += Integer.parseInt(query.substring(i, i + 2), 16);
		return sum % 256 == Integer.parseInt(query.substring(17), 16);
	}

	static byte[] picture() throws java.io.IOException {
		int width = zoom == 1 ? 640 : 320, height = width * 3 / 4;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(40, 90, 60));
		g.fillRect(0, 0, width, height);
		g.setColor(Color.YELLOW);
		g.fillOval(frame++ * 8 % width, height / 3, height / 3, height / 3);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
}
