/*
 * Stand-in for a FastDFS tracker and storage server (no package of the real one can be had here),
 * for tests and local runs only. One process: the tracker on 127.0.0.1:22122 and a storage server
 * of group1 on 127.0.0.1:23000, keeping files in a folder. It answers the commands that the client
 * library sends for upload_file, download_file and delete_file, and quit.
 * Run: java stubs/FastdfsStandIn.java [folder]
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.UUID;

public class FastdfsStandIn {
	static final String HOST = "127.0.0.1";
	static final String GROUP = "group1";
	static final int TRACKER_PORT = 22122;
	static final int STORAGE_PORT = 23000;
	static final byte RESP = 100;
	static final byte QUIT = 82;
	static final byte ENOENT = 2;
	static final byte EINVAL = 22;

	static Path store;

	public static void main(String[] args) throws IOException {
		store = Paths.get(args.length > 0 ? args[0] : "fastdfs-data").toAbsolutePath();
		Files.createDirectories(store);
		listen(TRACKER_PORT, true);
		listen(STORAGE_PORT, false);
		System.out.println("FastDFS stand-in: tracker " + HOST + ":" + TRACKER_PORT + ", storage " + HOST + ":" + STORAGE_PORT + ", files in " + store);
	}

	static void listen(int port, boolean tracker) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(HOST));
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket, tracker)).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	/** Requests on one connection, each a 10-byte header and a body, until quit or close. */
	static void serve(Socket socket, boolean tracker) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			while (true) {
				long length;
				try {
					length = in.readLong();
				} catch (EOFException e) {
					return;
				}
				byte cmd = in.readByte();
				in.readByte();
				if (cmd == QUIT) {
					return;
				}
				byte[] body = new byte[(int) length];
				in.readFully(body);
				if (tracker) {
					tracker(cmd, body, out);
				} else {
					storage(cmd, body, out);
				}
			}
		} catch (IOException e) {
			System.err.println("FastDFS stand-in: " + e);
		}
	}

	static void tracker(byte cmd, byte[] body, OutputStream out) throws IOException {
		if (cmd == 101) {
			// query store: group, ip, port, store path index
			reply(out, 0, concat(fixed(GROUP, 16), fixed(HOST, 15), number(STORAGE_PORT), new byte[1]));
		} else if (cmd == 102 || cmd == 103) {
			// query fetch / update: group and remote name -> group, ip, port
			if (body.length < 16 || !GROUP.equals(text(body, 0, 16))) {
				reply(out, ENOENT, new byte[0]);
			} else {
				reply(out, 0, concat(fixed(GROUP, 16), fixed(HOST, 15), number(STORAGE_PORT)));
			}
		} else {
			reply(out, EINVAL, new byte[0]);
		}
	}

	static void storage(byte cmd, byte[] body, OutputStream out) throws IOException {
		if (cmd == 11) {
			// upload: store path index(1), size(8), extension(6), bytes
			long size = ByteBuffer.wrap(body, 1, 8).getLong();
			String ext = text(body, 9, 6);
			String name = "M00/00/00/" + UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() ? "" : "." + ext);
			Path file = resolve(name);
			Files.createDirectories(file.getParent());
			Files.write(file, Arrays.copyOfRange(body, 15, 15 + (int) size));
			reply(out, 0, concat(fixed(GROUP, 16), name.getBytes(StandardCharsets.UTF_8)));
			return;
		}
		int at = cmd == 14 ? 16 : 0;
		if ((cmd != 12 && cmd != 14) || body.length <= at + 16) {
			reply(out, EINVAL, new byte[0]);
			return;
		}
		Path file = GROUP.equals(text(body, at, 16)) ? resolve(new String(body, at + 16, body.length - at - 16, StandardCharsets.UTF_8)) : null;
		if (file == null || !Files.isRegularFile(file)) {
			reply(out, ENOENT, new byte[0]);
		} else if (cmd == 12) {
			// delete: group(16), remote name
			Files.delete(file);
			reply(out, 0, new byte[0]);
		} else {
			// download: offset(8), byte count(8, 0 = to the end), group(16), remote name
			byte[] data = Files.readAllBytes(file);
			int offset = (int) Math.min(ByteBuffer.wrap(body, 0, 8).getLong(), data.length);
			long count = ByteBuffer.wrap(body, 8, 8).getLong();
			int end = count == 0 ? data.length : (int) Math.min(data.length, offset + count);
			reply(out, 0, Arrays.copyOfRange(data, offset, end));
		}
	}

	/** M00/xx/yy/name under the folder; null for any other form. */
	static Path resolve(String name) {
		if (!name.startsWith("M00/") || name.contains("..")) {
			return null;
		}
		return store.resolve(name.substring(4));
	}

	static void reply(OutputStream out, int status, byte[] body) throws IOException {
		out.write(concat(number(body.length), new byte[] { RESP, (byte) status }));
		out.write(body);
		out.flush();
	}

	static byte[] fixed(String value, int width) {
		return Arrays.copyOf(value.getBytes(StandardCharsets.UTF_8), width);
	}

	static byte[] number(long value) {
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	static String text(byte[] bytes, int from, int width) {
		String s = new String(bytes, from, width, StandardCharsets.UTF_8);
		int zero = s.indexOf('\0');
		return zero < 0 ? s : s.substring(0, zero);
	}

	static byte[] concat(byte[]... parts) {
		ByteBuffer all = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
		for (byte[] part : parts) {
			all.put(part);
		}
		return all.array();
	}
}
