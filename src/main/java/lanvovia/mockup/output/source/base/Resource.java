/*
 * Supplies, as one string literal, the Java source text of a page class that serves a resource
 * file named by the request URI. The generated class extends SuperPage in the #1 package and
 * implements Downloadable. It uses PageType.LANVOVIA_RESOURCE as its ID and lanvovia.resource.na
 * as its alias URI, and returns false from both history hooks. Apart from its no-argument
 * constructor, the class's only method is getFileByte.
 */
package lanvovia.mockup.output.source.base;

import lanvovia.mockup.Output;

/**
 * リソース出力ページのソース生成。
 */
public class Resource extends Output {
	/**
	 * Holds no state of its own, so every instance returns the same text from getFileByte.
	 */
	public Resource() {
		super();
	}

	/**
	 * ファイル内容。
	 * The returned text is Java source for a Resource page; the markers #1 and #x in it are kept
	 * verbatim by this class.
	 */
	protected String getFileByte() {
		// In the generated class, outputMain must run before getContentType, getLastModified and
		// getInputStream, because those all read file_name and only outputMain sets it. With '/'
		// as separator, a request path /img/a.png/x gives the parent /img/a.png, and dropping the
		// leading slash leaves img/a.png. inputMain always answers 403, and getInputStream wraps
		// any exception from Version.getResource in a PageException.
		return
"package #1.#x;\n"+
"\n"+
"import lanvovia.*;\n"+
"import lanvovia.supervisor.*;\n"+
"import java.io.*;\n"+
"import java.net.*;\n"+
"import java.util.*;\n"+
"import lanvovia.dyna.*;\n"+
"\n"+
"/**\n"+
" * リソース出力。\n"+
" */\n"+
"public class Resource extends #1.SuperPage implements Downloadable {\n"+
"	private static final long serialVersionUID = 1L;\n"+
"\n"+
"	/**\n"+
"	 * コンストラクタ。\n"+
"	 */\n"+
"	public Resource() {\n"+
"		super();\n"+
"		try {\n"+
"			setInitialized( true );\n"+
"		}\n"+
"		catch( Exception e ) {\n"+
"			Option.debug( e );\n"+
"		}\n"+
"	}\n"+
"	/**\n"+
"	 * ページIDの取得。\n"+
"	 * @return ページID。\n"+
"	 */\n"+
"	public PageID getID() {\n"+
"		return PageType.LANVOVIA_RESOURCE;\n"+
"	}\n"+
"	/**\n"+
"	 * ブラウザに403を返す。\n"+
"	 * @param req リクエスト内容。\n"+
"	 * @param fw デフォルト遷移先。\n"+
"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n"+
"	 */\n"+
"	public Forward inputMain( RequestParameter req, Forward fw ) throws PageException {\n"+
"		return new Forward( 403 );\n"+
"	}\n"+
"	public boolean isHistoryClear() { return false; }\n"+
"	public boolean isAllowHistoryAdd() { return false; }\n"+
"	/**\n"+
"	 * 別名URI設定。\n"+
"	 * @return lanvovia.css.na\n"+
"	 */\n"+
"	public String getAliasURI() {\n"+
"		return \"lanvovia.resource.na\";\n"+
"	}\n"+
"	/**\n"+
"	 * 初回outputの呼び出しメイン処理。\n"+
"	 * @param req リクエスト内容。\n"+
"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n"+
"	 */\n"+
"	public void firstOutputMain( RequestParameter req ) throws PageException{}\n"+
"\n"+
"	private String file_name;\n\n"+
"	/**\n"+
"	 * 出力情報の設定を行う。\n"+
"	 * @param from 遷移元ページ。直接呼ばれている場合はnullです。\n"+
"	 * @param req リクエスト内容。\n"+
"	 * @return 出力ページ。\n"+
"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n"+
"	 */\n"+
"	public Page outputMain( Page from, RequestParameter req ) throws PageException {\n"+
"		file_name = new File( req.getRelativeURI().getPath() ).getParent();\n"+
"		if ( file_name.charAt( 0 ) == '/' )	file_name = file_name.substring( 1 );\n"+
"		return this;\n"+
"	}\n"+
"	/**\n"+
"	 * 出力コンテントタイプ。\n"+
"	 * @return コンテントタイプ。\n"+
"	 */\n"+
"	public String getContentType() {\n"+
"		return MimeType.getMimeType( file_name );\n"+
"	}\n"+
"	/**\n"+
"	 * 更新日。\n"+
"	 * @return 更新日。\n"+
"	 */\n"+
"	public HTTPDate getLastModified() {\n"+
"		return Version.getLastModified( file_name );\n"+
"	}\n"+
"	/**\n"+
"	 * 出力内容の取得。\n"+
"	 * @return ストリーム。\n"+
"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n"+
"	 */\n"+
"	public InputStream getInputStream() throws PageException {\n"+
"		try {\n"+
"			return Version.getResource( file_name );\n"+
"		}\n"+
"		catch( Exception e ) {\n"+
"			throw new PageException( e );\n"+
"		}\n"+
"	}\n"+
"	public NameDefine[] inspectName( Page page, String ... exclude ){ return null;}\n"+
"}\n"+
"\n";
	}
}
