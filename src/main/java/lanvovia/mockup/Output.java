package lanvovia.mockup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * ソース生成のテンプレート。
 */
public abstract class Output {
	/**
	 * ファイル内容。
	 * @return マーカーを含むテンプレート
	 */
	protected abstract String getFileByte();

	/**
	 * マーカーを値に置き換えたテンプレートをファイルへ出力します(UTF-8)。
	 * @param file 出力先
	 * @param marker マーカー(#1, #x, #z, #5 など)とその値
	 * @throws IOException 出力エラー
	 */
	public void write(File file, Map<String, String> marker) throws IOException {
		String text = getFileByte();
		// Each marker is replaced everywhere, one after another in map order, so a value that
		// contains another marker may be replaced again.
		for (Map.Entry<String, String> e : marker.entrySet())
			text = text.replace(e.getKey(), e.getValue());
		// getAbsoluteFile gives a bare file name a parent to create; a failed mkdirs shows up when
		// the stream opens.
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			w.write(text);
		} finally {
			w.close();
		}
	}
}
