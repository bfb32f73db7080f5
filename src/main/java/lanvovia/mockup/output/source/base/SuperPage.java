/*
 * Supplies, as one string literal, the Java source text of an abstract base page that the
 * generated Resource page extends. The generated class leaves inspectName, inputMain, outputMain
 * and firstOutputMain abstract, and adds two static isSubDirectory helpers. The PageID variant
 * borrows a page from PageLoader's PageFactory and answers false at once when none is found for
 * the id. Otherwise it tests the page with the Page variant and gives the page back to the factory
 * before returning that result. DOMINION is a static Dominion whose constructor arguments are the
 * #5 marker line of the text.
 */
package lanvovia.mockup.output.source.base;

import lanvovia.mockup.Output;

/**
 * サイトページ基底クラスのソース生成。
 */
public class SuperPage extends Output {

	/**
	 * Takes no arguments and keeps no fields; all of the generated text comes from getFileByte, so
	 * the same string is produced however many instances exist.
	 */
	public SuperPage() {
		super();
	}
	/**
	 * ファイル内容。
	 * The returned text is an abstract base page; #1, #z and the #5 line are markers kept verbatim
	 * in the returned string.
	 */
	protected String getFileByte() {
		// In the generated isSubDirectory, the check is dir.isAssignableFrom(page.getClass()), so
		// it is true when the page's class is dir or extends it.
		return
"package #1.#x;\n"+
"\n"+
"\n"+
"import lanvovia.*;\n"+
"import lanvovia.supervisor.*;\n"+
"import lanvovia.dyna.*;\n"+
"\n"+
"/**\n"+
" * サイトページ基底クラス。\n"+
" * サイトの基本要素を定義します。\n"+
" */\n"+
"public abstract class SuperPage extends Page {\n"+
"	private static final long serialVersionUID = 1L;\n"+
"	/**\n"+
"	 * name 属性の検証。\n"+
"	 * @param page 検証するページ\n"+
"	 * @param exclude 検証から除外する name。\n"+
"	 * @return エラーとなった name。\n"+
"	 */\n"+
"	public abstract NameDefine[] inspectName( Page page, String ... exclude );\n"+
"	/**\n"+
"	 * 入力値の検証メイン処理。\n"+
"	 * @param req リクエスト内容。\n"+
"	 * @param fw デフォルト遷移先。\n"+
"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n"+
"	 */\n"+
"	public abstract Forward inputMain( RequestParameter req, Forward fw ) throws PageException;\n"+
"	/**\n"+
"	 * 出力情報の設定メイン処理。\n"+
"	 * @param from 遷移元ページ。\n"+
"	 * @param req リクエスト内容。\n"+
"	 * @return 出力ページ。\n"+
"	 * nullを返すとthisをリターンしたのと同じ扱いにされます。\n"+
"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n"+
"	 */\n"+
"	public abstract Page outputMain( Page from, RequestParameter req ) throws PageException;\n"+
"	/**\n"+
"	 * 初回outputの呼び出しメイン処理。\n"+
"	 * @param req リクエスト内容。\n"+
"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n"+
"	 */\n"+
"	public abstract void firstOutputMain( RequestParameter req ) throws PageException;\n"+
"\n"+
"	/**\n"+
"	 * コンストラクタ。\n"+
"	 */\n"+
"	public SuperPage() {\n"+
"		super();\n"+
"	}\n"+
"\n"+
"	/**\n"+
"	 * ディレクトリ階層調査。<br>\n"+
"	 * dir には、通常何れかの階層の SuperPage を指定します。\n"+
"	 * page が、dir が存在するディレクトリ(パッケージ)と同じ位置に存在する、\n"+
"	 * またはそのサブディレクトリに存在する場合に true となります。\n"+
"	 * @param dir ディレクトリに含まれるクラス。\n"+
"	 * 例えば、#1.#z.xxx.yyy.SuperPage.class を指定します。\n"+
"	 * @param page 調査対象ページ。\n"+
"	 * @return true:ディレクトリに所属、false:ディレクトリに所属しない。\n"+
"	 */\n"+
"	public static boolean isSubDirectory( Class<? extends SuperPage> dir, Page page ) {\n"+
"		return dir.isAssignableFrom( page.getClass() );\n"+
"	}\n"+
"\n"+
"	/**\n"+
"	 * ディレクトリ階層調査。<br>\n"+
"	 * dir には、通常何れかの階層の SuperPage を指定します。\n"+
"	 * page が、dir が存在するディレクトリ(パッケージ)と同じ位置に存在する、\n"+
"	 * またはそのサブディレクトリに存在する場合に true となります。\n"+
"	 * @param dir ディレクトリに含まれるクラス。\n"+
"	 * 例えば、#1.#z.xxx.yyy.SuperPage.class を指定します。\n"+
"	 * @param id 調査対象ページのPageID。\n"+
"	 * @return true:ディレクトリに所属、false:ディレクトリに所属しない。\n"+
"	 */\n"+
"	public static boolean isSubDirectory( Class<? extends SuperPage> dir, PageID id ) {\n"+
"		PageFactory	pf = PageLoader.getPageFactory();\n"+
"		Page	page = pf.getPage( id );\n"+
"		if ( page == null )	return false;\n"+
"		boolean	ret = isSubDirectory( dir, page );\n"+
"		pf.returnPage( page );\n"+
"		return ret;\n"+
"	}\n"+
"\n"+
"	/**\n"+
"	 * 相対パス対応表。\n"+
"	 */\n"+
"	public static final Dominion DOMINION = new Dominion(\n"+
"#5\n"+
"	);\n"+
"}\n"+
"\n";
	}
}
