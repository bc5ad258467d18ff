import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileLoader implements Runnable {

	FileLoader(FileEditor editor, String s) {
		owner = editor;
		path = s;
	}

	public final void run() {
		try {
			FileConnection con = (FileConnection) Connector.open((new StringBuffer()).append("file://").append(path).toString());
			InputStream in = con.openInputStream();
			long len = con.fileSize();
			if (len < 0x7fffffffL) {
				byte data[] = new byte[(int) len];
				int off = 0;
				while (off < data.length) {
					int count = in.read(data, off, data.length - off);
					if (count < 0)
						break;
					off += count;
				}
				String str = TextCodec.decode(data, "UTF-8");
				owner.textView.setText(str);
			}
			in.close();
			con.close();
		} catch (Exception exception) {
		}
		owner.textView.repaint();
		owner.display.setCurrent(owner.textView);
	}

	private final FileEditor owner;
	private final String path;
}
