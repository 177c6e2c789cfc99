/*
 * Checks the ARIA markup of parsed SGML tags by testing a tag's role attribute and each of its
 * aria-* attributes against lookup tables built once in the static initializer. The package-level
 * entry points, validateRoles and validateAria, first reduce the tag name and its attributes to an
 * element key through getEffectiveElement. This lets the rules differ, for example, for an input
 * by its type or for an img by its alt. Each role token then goes through validateRole, which
 * checks that the role is allowed on that element, warns when it repeats the element's implicit
 * role, looks for an owning ancestor or an aria-owns reference, and checks required attributes.
 * Each attribute name goes through validateAriaAttribute against the allowed list for the role,
 * using the implicit role when no role is written. Findings are recorded on the Piece through its
 * setProblem methods; nothing is returned.
 */
package com.evrirex.validations;

import com.evrirex.sgml.Piece;
import com.evrirex.sgml.RealAttribute;
import com.evrirex.sgml.Tag;
import com.evrirex.validations.problem.ValidationProblem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class AriaValidation {
	/**
	 * Role names. They serve as keys of ROLES, REQUIRED_ATTRS, ALLOWED_ATTRIBUTES and
	 * CONTAINED_BY_ROLES, as values of DEFAULT_ROLES, and as the strings compared with role
	 * tokens. Every comparison is an exact, case-sensitive String.equals or List.contains, so a
	 * token such as "Button" never matches.
	 */
	private static final String ALERT = "alert";
	private static final String ALERTDIALOG = "alertdialog";
	private static final String APPLICATION = "application";
	private static final String BANNER = "banner";
	private static final String CELL = "cell";
	private static final String COLUMNHEADER = "columnheader";
	private static final String COMBOBOX = "combobox";
	private static final String COMPLEMENTARY = "complementary";
	private static final String CONTENTINFO = "contentinfo";
	private static final String DEFINITION = "definition";
	private static final String DIRECTORY = "directory";
	private static final String DOCUMENT = "document";
	private static final String FEED = "feed";
	private static final String FIGURE = "figure";
	private static final String GRID = "grid";
	private static final String GRIDCELL = "gridcell";
	private static final String GROUP = "group";
	private static final String HEADING = "heading";
	private static final String LINK = "link";
	private static final String LIST = "list";
	private static final String LISTBOX = "listbox";
	private static final String LISTITEM = "listitem";
	private static final String LOG = "log";
	private static final String MARQUEE = "marquee";
	private static final String MATH = "math";
	private static final String MENU = "menu";
	private static final String MENUBAR = "menubar";
	private static final String MENUBARS = "menubars";
	private static final String MENUITEM = "menuitem";
	private static final String MENUITEMCHECKBOX = "menuitemcheckbox";
	private static final String MENUITEMRADIO = "menuitemradio";
	private static final String NAVIGATION = "navigation";
	private static final String NOTE = "note";
	private static final String PRESENTATION = "presentation";
	private static final String NONE = "none";
	private static final String PROGRESSBAR = "progressbar";
	private static final String RADIO = "radio";
	private static final String RADIOGROUP = "radiogroup";
	private static final String REGION = "region";
	private static final String ROW = "row";
	private static final String ROWGROUP = "rowgroup";
	private static final String ROWHEADER = "rowheader";
	private static final String SCROLLBAR = "scrollbar";
	private static final String SEARCH = "search";
	private static final String SEARCHBOX = "searchbox";
	private static final String SEPARATOR = "separator";
	private static final String SLIDER = "slider";
	private static final String SPINBUTTON = "spinbutton";
	private static final String STATUS = "status";
	private static final String SWITCH = "switch";
	private static final String TAB = "tab";
	private static final String TABLE_ROLE = "table";
	private static final String TABLIST = "tablist";
	private static final String TABPANEL = "tabpanel";	
	private static final String TERM = "term";	
	private static final String TEXTBOX = "textbox";
	private static final String TIMER = "timer";
	private static final String TOOLBAR = "toolbar";
	private static final String TOOLTIP = "tooltip";
	private static final String TREE = "tree";
	private static final String TREEGRID = "treegrid";
	private static final String TREEITEM = "treeitem";
	
	/**
	 * ARIA attribute names as they appear as keys in a tag's attribute map. Several lists below
	 * spell some of these names as literals instead, which gives the same result because all
	 * lookups compare by value.
	 */
	private static final String ARIA_CHECKED = "aria-checked";
	private static final String ARIA_EXPANDED = "aria-expanded";
	private static final String ARIA_VALUEMAX = "aria-valuemax";
	private static final String ARIA_VALUEMIN = "aria-valuemin";
	private static final String ARIA_VALUENOW = "aria-valuenow";
	private static final String ARIA_ORIENTATION = "aria-orientation";
	private static final String ARIA_PRESSED = "aria-pressed";
	private static final String ARIA_READONLY = "aria-readonly";
	private static final String ARIA_REQUIRED = "aria-required";
	private static final String ARIA_SELECTED = "aria-selected";
	private static final String ARIA_SORT = "aria-sort";
	private static final String ARIA_AUTOCOMPLETE = "aria-autocomplete";
	private static final String ARIA_DESCENDANT = "aria-activedescendant";
	private static final String ARIA_LEVEL = "aria-level";
	private static final String ARIA_MULTI = "aria-multiselectable";
	private static final String ARIA_POSINSET = "aria-posinset";
	private static final String ARIA_SETSIZE = "aria-setsize";
	private static final String ARIA_VALUETEXT = "aria-valuetext";
	private static final String ARIA_MULTILINE = "aria-multiline";
	private static final String ARIA_CONTROLS = "aria-controls";
	private static final String ARIA_OWNS = "aria-owns";
	private static final String ARIA_DISABLED = "aria-disabled";
	private static final String ARIA_HIDDEN = "aria-hidden";
	private static final String ARIA_MODAL = "aria-modal";
	private static final String ARIA_COLINDEX = "aria-colindex";
	private static final String ARIA_COLSPAN = "aria-colspan";
	private static final String ARIA_ROWINDEX = "aria-rowindex";
	private static final String ARIA_ROWSPAN = "aria-rowspan";
	private static final String ARIA_COLCOUNT = "aria-colcount";
	private static final String ARIA_ROWCOUNT = "aria-rowcount";
	private static final String ARIA_PLACEHOLDER = "aria-placeholder";
	private static final String ARIA_ROLEDESCRIPTION = "aria-roledescription";
	private static final String ARIA_ERRORMESSAGE = "aria-errormessage";

	/**
	 * Element keys whose tags may carry neither a role nor any aria-* attribute. Both
	 * validateRoles and validateAria report a problem and stop as soon as the effective element is
	 * found here.
	 */
	private static List<String> NO_ROLE_OR_ARIA = new ArrayList<String>();
	/**
	 * Element keys that reject a role attribute but still accept aria-* attributes, which
	 * validateAria then checks normally.
	 */
	private static List<String> NO_ROLE = new ArrayList<String>();
	/**
	 * Element keys that reject aria-* attributes but not a role; validateRoles never consults this
	 * list.
	 */
	private static List<String> NO_ARIA = new ArrayList<String>();
	/**
	 * Element keys on which the presentation and none roles are reported as invalid; any other
	 * element accepts those two roles with no further checks.
	 */
	private static List<String> NO_PRESENTATION = new ArrayList<String>();
	/**
	 * Attributes allowed with every role. validateAriaAttribute accepts them before looking at
	 * ALLOWED_ATTRIBUTES, but validateAria still rejects them on NO_ROLE_OR_ARIA and NO_ARIA
	 * elements, because that check runs first.
	 */
	private static List<String> GLOBAL_ARIA = new ArrayList<String>();
	/**
	 * Maps a role name to the element keys that may carry it. The extra key ANY_ROLE holds the
	 * elements that may carry any role. For an element outside the ANY_ROLE list, a role with no
	 * entry here is rejected.
	 */
	private static Map<String,List<String>> ROLES = new HashMap<String,List<String>>();
	/**
	 * Maps an effective element key to its implicit role. It is used to warn about a redundant
	 * explicit role, to give a role to tags without one, and to work out the roles of ancestors
	 * during the ownership check.
	 */
	private static Map<String,String> DEFAULT_ROLES = new HashMap<String,String>();
	/**
	 * Maps an aria-* attribute to the native attribute that expresses the same state. When both
	 * are on one tag, the aria-* attribute is reported as redundant.
	 */
	private static Map<String,String> DEFAULT_ARIA = new HashMap<String,String>();
	/**
	 * Role tokens that are always rejected. They are checked before ROLES, so they fail even on
	 * ANY_ROLE elements.
	 */
	private static List<String> INVALID_ROLES = new ArrayList<String>(); 
	/**
	 * Maps a role to the aria-* attributes that must be present on a tag having that role, whether
	 * the role is written or implicit.
	 */
	private static Map<String,List<String>> REQUIRED_ATTRS = new HashMap<String,List<String>>(); 
	/**
	 * Maps a role to the non-global aria-* attributes it allows. A role with no entry, including
	 * presentation, allows none of them.
	 */
	private static Map<String,List<String>> ALLOWED_ATTRIBUTES = new HashMap<String,List<String>>();
	/**
	 * Maps a role to a set of owner roles, at least one of which must appear on an ancestor, or on
	 * a tag whose aria-owns lists this tag's id.
	 */
	private static Map<String,List<String>> CONTAINED_BY_ROLES = new HashMap<String,List<String>>();
	
	/**
	 * Tag names and attribute values. Some keys below are descriptive strings, such as "img with
	 * alt", that no tag has as its name. getEffectiveElement produces them so the tables can tell
	 * apart variants of one tag, and each must match exactly between that method and the tables.
	 */
	private static final String ROLE = "role";
	private static final String ANY_ROLE = "anyRole";
	private static final String HREF = "href";
	private static final String TYPE = "type";
	private static final String ALT = "alt";
	private static final String CHECKBOX = "checkbox";
	private static final String ID = "id";
	/**
	 * Key for tags with no special semantics: an area or img lacking the attribute it needs, or a
	 * footer or header inside an article or section. It has no DEFAULT_ROLES entry and is absent
	 * from every ROLES list apart from presentation/none. So an img without alt given role="img"
	 * is reported as INVALID_ROLE.
	 */
	private static final String DEFAULT_ELEMENT = "defaultElement";
	private static final String A = "a";
	private static final String AREA = "area";
	private static final String ARTICLE = "article";
	private static final String ASIDE = "aside";	
	private static final String BODY = "body";
	private static final String BUTTON = "button";
	private static final String DATALIST = "datalist";
	private static final String DETAILS = "details";
	private static final String DIALOG = "dialog";
	private static final String DD = "dd";
	private static final String DL = "dl";
	private static final String DT = "dt";
	private static final String EMBED = "embed";
	private static final String FORM = "form";
	private static final String IFRAME = "iframe";
	private static final String IMG = "img";
	private static final String IMG_WITH_ALT = "img with alt";
	private static final String IMG_WITH_BLANK_ALT = "img with blank alt";	
	private static final String INPUT = "input";
	private static final String INPUT_BUTTON = "input with type=button or type=image"; 
	private static final String INPUT_CHECKBOX = "input with type=checkbox"; 
	private static final String INPUT_WITH_OTHER_TYPE = "input with other type"; 
	private static final String INPUT_TEXTBOX = "input with type=email,tel,text,url but no list, or type=password";
	private static final String INPUT_COMBOBOX = "input with type=email,search,tel,text,url + list"; 
	private static final String INPUT_SEARCH = "input with type=search but no list"; 
	private static final String INPUT_HIDDEN = "input with type=hidden"; 
	private static final String INPUT_NUMBER = "input with type=number";
	private static final String INPUT_RADIO = "input with type=radio"; 
	private static final String INPUT_RANGE = "input with type=range"; 
	private static final String INPUT_SUBMIT = "input with type=reset or type=submit"; 	
	private static final String A_WITHOUT_HREF = "a without href"; 
	private static final String LINK_WITHOUT_HREF = "link without href"; 
	private static final String LI = "li";
	private static final String MENU_TOOLBAR = "menu with type=toolbar";
	private static final String MENUITEM_COMMAND = "menuitem with type=command";
	private static final String MENUITEM_CHECKBOX = "menuitem with type=checkbox";
	private static final String MENUITEM_RADIO = "menuitem with type=radio";
	private static final String METER = "meter";
	private static final String NAV = "nav";	
	private static final String OPTION = "option";
	private static final String OL = "ol";	
	private static final String PROGRESS = "progress";
	private static final String SECTION = "section";
	private static final String SELECT = "select";
	private static final String SVG = "svg";
	private static final String TEXTAREA = "textarea";
	private static final String UL = "ul";
	private static final String MAIN = "main";
	private static final String HR = "hr";
	/**
	 * Single key for all six heading tags. getEffectiveElement writes the same text as a literal,
	 * so the two must stay equal.
	 */
	private static final String H1_6 = "h1 to h6";
	private static final String COMMAND = "command"; 
	private static final String RESET = "reset"; 
	private static final String SUBMIT = "submit"; 
	private static final String RANGE = "range"; 
	private static final String NUMBER = "number"; 
	private static final String HIDDEN = "hidden";
	private static final String PASSWORD = "password";
	private static final String EMAIL = "email";
	private static final String TEL = "tel";
	private static final String TEXT = "text";
	private static final String URL = "url";
	private static final String IMAGE = "image"; 
	private static final String H1 = "h1";
	private static final String H2 = "h2";
	private static final String H3 = "h3";
	private static final String H4 = "h4"; 
	private static final String H5 = "h5";
	private static final String H6 = "h6";
	private static final String OUTPUT = "output";
	private static final String SUMMARY = "summary";
	private static final String TABLE = "table";
	private static final String TBODY = "tbody";
	private static final String THEAD = "thead";
	private static final String TFOOT = "tfoot";
	private static final String FOOTER = "footer";
	private static final String HEADER = "header";
	private static final String OBJECT = "object";
	private static final String TH = "th";
    
	static {
		//ROLES
		List<String> anyRoles = new ArrayList<String>();
		// Elements in this list may carry any role token. validateRole then skips the per-role
		// lookup, so it does not check whether the token has a ROLES entry.
		anyRoles.add(A_WITHOUT_HREF);
		anyRoles.add("abbr");
		anyRoles.add("b");
		anyRoles.add("bdi");
		anyRoles.add("bdo");
		anyRoles.add("blockquote");
		anyRoles.add("br");
		anyRoles.add("cite");
		anyRoles.add("code");
		anyRoles.add("del");
		anyRoles.add("dfn");
		anyRoles.add("div");
		anyRoles.add("em");
		anyRoles.add(FIGURE);
		anyRoles.add("i");
		anyRoles.add(IMG_WITH_ALT);
		anyRoles.add("ins");
		anyRoles.add("kbd");
		anyRoles.add("mark");
		anyRoles.add(OUTPUT);
		anyRoles.add("p");
		anyRoles.add("pre");
		anyRoles.add("q");
		anyRoles.add("rp");
		anyRoles.add("rt");
		anyRoles.add("ruby");
		anyRoles.add("s");
		anyRoles.add("samp");
		anyRoles.add("small");
		anyRoles.add("span");
		anyRoles.add("strong");
		anyRoles.add("sub");
		anyRoles.add("sup");
		anyRoles.add(TABLE);
		anyRoles.add(TBODY);
		anyRoles.add(THEAD);
		anyRoles.add(TFOOT);
		anyRoles.add("time");
		anyRoles.add("td");
		anyRoles.add(TH);
		anyRoles.add("tr");
		anyRoles.add("u");
		anyRoles.add("var");
		anyRoles.add("wbr");
		ROLES.put(ANY_ROLE, anyRoles);
		
		// Each list from here on names the element keys allowed to carry one role. A key must be
		// exactly what getEffectiveElement returns, so a plain "input" never matches an entry
		// spelled "input with type=...".
		List<String> alerts = new ArrayList<String>();
		alerts.add(SECTION);
		ROLES.put(ALERT, alerts);
		
		List<String> alertdialogs = new ArrayList<String>();
		alertdialogs.add(SECTION);
		ROLES.put(ALERTDIALOG, alertdialogs);
		
		List<String> applications = new ArrayList<String>();
		applications.add(ARTICLE);
		applications.add("audio");
		applications.add(EMBED);
		applications.add(IFRAME);
		applications.add(OBJECT);
		applications.add("role");
		applications.add(SECTION);
		applications.add(SVG);
		applications.add("video");
		ROLES.put(APPLICATION, applications);
		
		List<String> articles = new ArrayList<String>();
		articles.add(ARTICLE);
		ROLES.put(ARTICLE, articles);
		
		List<String> banners = new ArrayList<String>();
		banners.add(HEADER);
		banners.add(SECTION);
		ROLES.put(BANNER, banners);
		
		List<String> buttons = new ArrayList<String>();
		buttons.add(A);
		buttons.add(BUTTON);
		buttons.add(INPUT_BUTTON);
		buttons.add(INPUT_SUBMIT);
		buttons.add(INPUT_CHECKBOX);
		buttons.add(SUMMARY);
		ROLES.put(BUTTON, buttons);
		
		List<String> checkboxs = new ArrayList<String>();
		checkboxs.add(A);
		checkboxs.add(BUTTON);
		checkboxs.add(INPUT_CHECKBOX);
		ROLES.put(CHECKBOX, checkboxs);
		
		List<String> columnheaders = new ArrayList<String>();
		columnheaders.add(TH);
		ROLES.put(COLUMNHEADER, columnheaders);
		
		List<String> comboboxs = new ArrayList<String>();
		comboboxs.add(INPUT_COMBOBOX);
		ROLES.put(COMBOBOX, comboboxs);
		
		List<String> complementarys = new ArrayList<String>();
		complementarys.add(ASIDE);
		complementarys.add(SECTION);
		ROLES.put(COMPLEMENTARY, complementarys);
		
		List<String> contentinfos = new ArrayList<String>();
		contentinfos.add("address");
		contentinfos.add(FOOTER);
		contentinfos.add(SECTION);
		ROLES.put(CONTENTINFO, contentinfos);
		
		List<String> definitions = new ArrayList<String>();
		definitions.add(DD);
		ROLES.put(DEFINITION, definitions);
		
		List<String> dialogs = new ArrayList<String>();
		dialogs.add(DIALOG);
		dialogs.add(SECTION);
		ROLES.put(DIALOG, dialogs);
		
		List<String> directorys = new ArrayList<String>();
		directorys.add(MENU);
		directorys.add(DL);
		directorys.add(OL);
		directorys.add(UL);
		ROLES.put(DIRECTORY, directorys);
		
		List<String> documents = new ArrayList<String>();
		documents.add(ARTICLE);
		documents.add(BODY);
		documents.add(EMBED);
		documents.add(IFRAME);
		documents.add(OBJECT);
		documents.add("role");
		documents.add(SECTION);
		documents.add(SVG);
		ROLES.put(DOCUMENT, documents);
		
		List<String> forms = new ArrayList<String>();
		forms.add(FORM);
		ROLES.put(FORM, forms);
		
		List<String> grids = new ArrayList<String>();
		// The grid list is empty, so grid passes only on elements from the ANY_ROLE list and is
		// rejected on every other element.
		ROLES.put(GRID, grids);
		
		List<String> groups = new ArrayList<String>();
		groups.add(DETAILS);
		groups.add(DL);
		groups.add(UL);
		groups.add(OL);
		groups.add(HEADER);
		groups.add(FOOTER);
		ROLES.put(GROUP, groups);
		
		List<String> headings = new ArrayList<String>();
		headings.add(H1_6);
		ROLES.put(HEADING, headings);
		
		List<String> imgs = new ArrayList<String>();
		imgs.add(EMBED);
		imgs.add(IFRAME);
		imgs.add(IMG_WITH_ALT);
		imgs.add(OBJECT);
		imgs.add("role");
		imgs.add(SVG);
		ROLES.put(IMG, imgs);
		
		List<String> links = new ArrayList<String>();
		links.add(A);
		links.add(AREA);
		links.add(BUTTON);
		links.add(INPUT_BUTTON);
		links.add("link");
		ROLES.put(LINK, links);
		
		List<String> lists = new ArrayList<String>();
		lists.add(DL);
		lists.add(MENU);
		lists.add(OL);
		lists.add(UL);
		ROLES.put(LIST, lists);
		
		List<String> listboxs = new ArrayList<String>();
		listboxs.add(DATALIST);
		listboxs.add(DL);
		listboxs.add(MENU);
		listboxs.add(OL);
		listboxs.add(SELECT);
		listboxs.add(UL);
		ROLES.put(LISTBOX, listboxs);
		
		List<String> listitems = new ArrayList<String>();
		listitems.add(DT);
		listitems.add(LI);
		ROLES.put(LISTITEM, listitems);
		
		List<String> logs = new ArrayList<String>();
		logs.add(SECTION);
		ROLES.put(LOG, logs);
		
		List<String> mains = new ArrayList<String>();
		mains.add(ARTICLE);
		mains.add(MAIN);
		mains.add(SECTION);
		ROLES.put(MAIN, mains);
		
		List<String> marquees = new ArrayList<String>();
		marquees.add(SECTION);
		ROLES.put(MARQUEE, marquees);
		
		List<String> maths = new ArrayList<String>();
		maths.add(MATH);
		ROLES.put(MATH, maths);

		List<String> menus = new ArrayList<String>();
		menus.add(DL);
		menus.add(MENU);
		menus.add(OL);
		menus.add(UL);
		ROLES.put(MENU, menus);
		
		List<String> menubars = new ArrayList<String>();
		menubars.add(DL);
		menubars.add(MENU);
		menubars.add(OL);
		menubars.add(UL);
		ROLES.put(MENUBAR, menubars);
		
		List<String> menuitems = new ArrayList<String>();
		menuitems.add(A);
		menuitems.add(BUTTON);
		menuitems.add(INPUT_BUTTON);
		menuitems.add(LI);
		menuitems.add(MENUITEM_COMMAND);
		ROLES.put(MENUITEM, menuitems);
		
		List<String> menuitemcheckboxes = new ArrayList<String>();
		menuitemcheckboxes.add(A);
		menuitemcheckboxes.add(BUTTON);
		menuitemcheckboxes.add(INPUT_BUTTON);
		menuitemcheckboxes.add(INPUT_CHECKBOX);
		menuitemcheckboxes.add(LI);
		menuitemcheckboxes.add(MENUITEM_CHECKBOX);
		ROLES.put(MENUITEMCHECKBOX, menuitemcheckboxes);
		
		List<String> menuitemradios = new ArrayList<String>();
		menuitemradios.add(A);
		menuitemradios.add(BUTTON);
		menuitemradios.add(INPUT_BUTTON);
		menuitemradios.add(INPUT_RADIO);
		menuitemradios.add(LI);
		menuitemradios.add(MENUITEM_RADIO);
		ROLES.put(MENUITEMRADIO, menuitemradios);
		
		List<String> navigations = new ArrayList<String>();
		navigations.add(NAV);
		navigations.add(SECTION);
		ROLES.put(NAVIGATION, navigations);
		
		List<String> notes = new ArrayList<String>();
		notes.add(ASIDE);
		ROLES.put(NOTE, notes);
		
		List<String> options = new ArrayList<String>();
		options.add(LI);
		options.add(OPTION);
		ROLES.put(OPTION, options);
		
		List<String> presentations = new ArrayList<String>();
		presentations.add(DEFAULT_ELEMENT);
		presentations.add(DL);
		presentations.add(ARTICLE);
		presentations.add(EMBED);
		presentations.add(FOOTER);
		presentations.add(FORM);
		presentations.add(H1_6);
		presentations.add(HEADER);
		presentations.add(HR);
		presentations.add(OL);
		presentations.add(UL);
		ROLES.put(PRESENTATION, presentations);
		ROLES.put(NONE, presentations);
		
		List<String> progressbars = new ArrayList<String>();
		progressbars.add(METER);
		progressbars.add(PROGRESS);
		ROLES.put(PROGRESSBAR, progressbars);
		
		List<String> radios = new ArrayList<String>();
		radios.add(BUTTON);
		radios.add(INPUT_BUTTON);
		radios.add(INPUT_RADIO);
		ROLES.put(RADIO, radios);
		
		List<String> radiogroups = new ArrayList<String>();
		radiogroups.add(DL);
		radiogroups.add(OL);
		radiogroups.add(UL);
		ROLES.put(RADIOGROUP, radiogroups);
		
		List<String> regions = new ArrayList<String>();
		regions.add(ARTICLE);
		regions.add(ASIDE);
		regions.add(SECTION);
		ROLES.put(REGION, regions);
		
		List<String> rowgroups = new ArrayList<String>();
		rowgroups.add(TBODY);
		rowgroups.add(THEAD);
		rowgroups.add(TFOOT);
		ROLES.put(ROWGROUP, rowgroups);
		
		List<String> rowheaders = new ArrayList<String>();
		rowheaders.add(TH);
		ROLES.put(ROWHEADER, rowheaders);
		
		List<String> searchs = new ArrayList<String>();
		searchs.add(ASIDE);
		searchs.add(FORM);
		searchs.add(SECTION);
		ROLES.put(SEARCH, searchs);
		
		List<String> searchboxes = new ArrayList<String>();
		searchboxes.add(INPUT_SEARCH);
		ROLES.put(SEARCHBOX, searchboxes);
		
		List<String> separators = new ArrayList<String>();
		separators.add(HR);
		separators.add(LI);
		ROLES.put(SEPARATOR, separators);
		
		List<String> sliders = new ArrayList<String>();
		sliders.add(INPUT_RANGE);
		ROLES.put(SLIDER, sliders);
		
		List<String> spinbuttons = new ArrayList<String>();
		spinbuttons.add(INPUT_NUMBER);
		ROLES.put(SPINBUTTON, spinbuttons);
		
		List<String> statuss = new ArrayList<String>();
		statuss.add(SECTION);
		statuss.add(OUTPUT);
		ROLES.put(STATUS, statuss);
		
		List<String> tabs = new ArrayList<String>();
		tabs.add(A);
		tabs.add(H1_6);
		tabs.add(LI);
		ROLES.put(TAB, tabs);
		
		List<String> switchs = new ArrayList<String>();
		switchs.add(INPUT_BUTTON);
		switchs.add(INPUT_CHECKBOX);
		ROLES.put(SWITCH, switchs);
		
		List<String> tablists = new ArrayList<String>();
		tablists.add(DL);
		tablists.add(MENU);
		tablists.add(OL);
		tablists.add(UL);
		ROLES.put(TABLIST, tablists);
		
		List<String> textboxs = new ArrayList<String>();
		textboxs.add(INPUT_TEXTBOX);
		textboxs.add(TEXTAREA);
		ROLES.put(TEXTBOX, textboxs);
		
		List<String> toolbars = new ArrayList<String>();
		toolbars.add(DL);
		toolbars.add(MENU_TOOLBAR);
		toolbars.add(OL);
		toolbars.add(UL);
		ROLES.put(TOOLBAR, toolbars);
		
		List<String> trees = new ArrayList<String>();
		trees.add(DL);
		trees.add(MENU);
		trees.add(OL);
		trees.add(UL);
		ROLES.put(TREE, trees);
		
		List<String> treeitems = new ArrayList<String>();
		treeitems.add(A);
		treeitems.add(LI);
		ROLES.put(TREEITEM, treeitems);
		
		//NO ROLE OR ARIA
		NO_ROLE_OR_ARIA.add("base");
		NO_ROLE_OR_ARIA.add("col");
		NO_ROLE_OR_ARIA.add("colgroup");
		NO_ROLE_OR_ARIA.add("head");
		NO_ROLE_OR_ARIA.add("html");
		NO_ROLE_OR_ARIA.add(INPUT_HIDDEN);
		NO_ROLE_OR_ARIA.add(LINK);
		NO_ROLE_OR_ARIA.add(LINK_WITHOUT_HREF);
		NO_ROLE_OR_ARIA.add("map");
		NO_ROLE_OR_ARIA.add("meta");
		NO_ROLE_OR_ARIA.add("noscript");
		NO_ROLE_OR_ARIA.add("param");
		NO_ROLE_OR_ARIA.add("picture");
		NO_ROLE_OR_ARIA.add("script");
		NO_ROLE_OR_ARIA.add("source");
		NO_ROLE_OR_ARIA.add("style");
		NO_ROLE_OR_ARIA.add("template");
		NO_ROLE_OR_ARIA.add("title");
		NO_ROLE_OR_ARIA.add("track");

		//NO ROLE
		NO_ROLE.add(INPUT_WITH_OTHER_TYPE);
		NO_ROLE.add(INPUT_SUBMIT);
		NO_ROLE.add(INPUT_TEXTBOX);
		NO_ROLE.add(INPUT_COMBOBOX);
		NO_ROLE.add(INPUT_NUMBER);
		NO_ROLE.add(INPUT_RANGE);
		NO_ROLE.add("keygen");
		NO_ROLE.add("label");
		NO_ROLE.add(MAIN);
		NO_ROLE.add("math");
		
		//NO ARIA
		NO_ARIA.add(IMG_WITH_BLANK_ALT);
		
		//NO PRESENTATION
		NO_PRESENTATION.add(A);
		NO_PRESENTATION.add(AREA);
		NO_PRESENTATION.add(BUTTON);
		NO_PRESENTATION.add(DIALOG);
		NO_PRESENTATION.add(INPUT);
		NO_PRESENTATION.add(INPUT_WITH_OTHER_TYPE);
		NO_PRESENTATION.add(INPUT_BUTTON);
		NO_PRESENTATION.add(INPUT_CHECKBOX);
		NO_PRESENTATION.add(INPUT_TEXTBOX);
		NO_PRESENTATION.add(INPUT_NUMBER);
		NO_PRESENTATION.add(INPUT_COMBOBOX);
		NO_PRESENTATION.add(INPUT_RADIO);
		NO_PRESENTATION.add(INPUT_RANGE);
		NO_PRESENTATION.add(INPUT_SUBMIT);
		NO_PRESENTATION.add(INPUT_SEARCH);
		NO_PRESENTATION.add(MENU_TOOLBAR);
		NO_PRESENTATION.add(MENUITEM_CHECKBOX);
		NO_PRESENTATION.add(MENUITEM_COMMAND);
		NO_PRESENTATION.add(MENUITEM_RADIO);
		NO_PRESENTATION.add(OPTION);
		NO_PRESENTATION.add(SELECT);
		NO_PRESENTATION.add(TEXTAREA);
		
		//DEFAULT ROLES
		DEFAULT_ROLES.put(A, LINK);
		DEFAULT_ROLES.put(AREA, LINK);
		DEFAULT_ROLES.put(ARTICLE, ARTICLE);
		DEFAULT_ROLES.put(ASIDE, COMPLEMENTARY);
		DEFAULT_ROLES.put(BODY, DOCUMENT);
		DEFAULT_ROLES.put(BUTTON, BUTTON);
		DEFAULT_ROLES.put(DATALIST, LISTBOX);
		DEFAULT_ROLES.put(DETAILS, GROUP);
		DEFAULT_ROLES.put(DIALOG, DIALOG);
		DEFAULT_ROLES.put(DL, LIST);
		DEFAULT_ROLES.put(FOOTER, CONTENTINFO);
		DEFAULT_ROLES.put(FORM, FORM);
		DEFAULT_ROLES.put(H1_6, HEADING);
		DEFAULT_ROLES.put(HEADER, BANNER);
		DEFAULT_ROLES.put(HR, SEPARATOR);
		DEFAULT_ROLES.put(IMG_WITH_ALT, IMG);
		DEFAULT_ROLES.put(INPUT_BUTTON, BUTTON);
		DEFAULT_ROLES.put(INPUT_CHECKBOX, CHECKBOX);
		DEFAULT_ROLES.put(INPUT_TEXTBOX, TEXTBOX);
		DEFAULT_ROLES.put(INPUT_NUMBER, SPINBUTTON);
		DEFAULT_ROLES.put(INPUT_COMBOBOX, COMBOBOX);
		DEFAULT_ROLES.put(INPUT_SEARCH, SEARCHBOX);
		DEFAULT_ROLES.put(INPUT_RADIO, RADIO);
		DEFAULT_ROLES.put(INPUT_RANGE, SLIDER);
		DEFAULT_ROLES.put(INPUT_SUBMIT, BUTTON);
		DEFAULT_ROLES.put(DT, LISTITEM);
		DEFAULT_ROLES.put(LI, LISTITEM);
		DEFAULT_ROLES.put(LINK, LINK);
		DEFAULT_ROLES.put(MAIN, MAIN);
		DEFAULT_ROLES.put(MATH, MATH);
		DEFAULT_ROLES.put(MENU_TOOLBAR, TOOLBAR);
		DEFAULT_ROLES.put(MENUITEM_COMMAND, MENUITEM);
		DEFAULT_ROLES.put(MENUITEM_CHECKBOX, MENUITEMCHECKBOX);
		DEFAULT_ROLES.put(MENUITEM_RADIO, MENUITEMRADIO);
		DEFAULT_ROLES.put(METER, PROGRESSBAR);
		DEFAULT_ROLES.put(NAV, NAVIGATION);
		DEFAULT_ROLES.put(OL, LIST);
		DEFAULT_ROLES.put(OPTION, OPTION);
		DEFAULT_ROLES.put(OUTPUT, STATUS);
		DEFAULT_ROLES.put(PROGRESS, PROGRESSBAR);
		DEFAULT_ROLES.put(SECTION, REGION);
		DEFAULT_ROLES.put(SELECT, LISTBOX);
		DEFAULT_ROLES.put(SUMMARY, BUTTON);
		DEFAULT_ROLES.put(TEXTAREA, TEXTBOX);
		DEFAULT_ROLES.put(TBODY, ROWGROUP);
		DEFAULT_ROLES.put(THEAD, ROWGROUP);
		DEFAULT_ROLES.put(TFOOT, ROWGROUP);
		DEFAULT_ROLES.put(TH, COLUMNHEADER);
		DEFAULT_ROLES.put(UL, LIST);
		
		//DEFAULT ARIA
		DEFAULT_ARIA.put(ARIA_DISABLED, "disabled");
		DEFAULT_ARIA.put(ARIA_REQUIRED, "required");
		DEFAULT_ARIA.put(ARIA_READONLY, "readonly");
		DEFAULT_ARIA.put(ARIA_HIDDEN, "hidden");
		
		//INVALID ROLES
		INVALID_ROLES.add("command"); 
		INVALID_ROLES.add("composite"); 
		INVALID_ROLES.add(INPUT); 
		INVALID_ROLES.add("landmark");
		INVALID_ROLES.add("range"); 
		INVALID_ROLES.add("roletype"); 
		INVALID_ROLES.add(SECTION); 
		INVALID_ROLES.add("sectionhead");
		INVALID_ROLES.add(SELECT); 
		INVALID_ROLES.add("structure");
		INVALID_ROLES.add("widget"); 
		INVALID_ROLES.add("window"); 
		
		//CONTAINED BY ROLES
		List<String> rowRole = new ArrayList<String>();
		// rowRole is one list object shared by cell, columnheader, gridcell and rowheader, so
		// adding to it changes the owner rule for all four.
		rowRole.add(ROW);
		CONTAINED_BY_ROLES.put(CELL, rowRole);
		CONTAINED_BY_ROLES.put(COLUMNHEADER, rowRole);
		CONTAINED_BY_ROLES.put(GRIDCELL, rowRole);
		
		List<String> listRole = new ArrayList<String>();
		listRole.add(GROUP);
		listRole.add(LIST);
		CONTAINED_BY_ROLES.put(LISTITEM, listRole);
		
		List<String> menuRoles = new ArrayList<String>();
		menuRoles.add(MENU);
		menuRoles.add(MENUBAR);
		
		List<String> groupMenuRoles = new ArrayList<String>();
		// groupMenuRoles copies menuRoles' elements at this point and adds group. So menuitem and
		// menuitemradio accept a group owner, while menuitemcheckbox, which gets menuRoles itself,
		// accepts only menu or menubar.
		groupMenuRoles.addAll(menuRoles);
		groupMenuRoles.add(GROUP);
		
		CONTAINED_BY_ROLES.put(MENUITEM, groupMenuRoles);
		CONTAINED_BY_ROLES.put(MENUITEMCHECKBOX, menuRoles);
		CONTAINED_BY_ROLES.put(MENUITEMRADIO, groupMenuRoles);
		
		List<String> listboxRoles = new ArrayList<String>();
		listboxRoles.add(LISTBOX);
		CONTAINED_BY_ROLES.put(OPTION, listboxRoles);

		List<String> gridRole = new ArrayList<String>();
		gridRole.add(GRID);
		gridRole.add(TABLE_ROLE);
		gridRole.add(TREEGRID);
		
		List<String> gridRoles = new ArrayList<String>();
		// A row may sit under a grid, table, treegrid or rowgroup, and a rowgroup itself needs one
		// of the first three.
		gridRoles.addAll(gridRole);
		gridRoles.add(ROWGROUP);
		
		CONTAINED_BY_ROLES.put(ROW, gridRoles);

		CONTAINED_BY_ROLES.put(ROWGROUP, gridRole);
		CONTAINED_BY_ROLES.put(ROWHEADER, rowRole);
		
		List<String> tabListRole = new ArrayList<String>();
		tabListRole.add(TABLIST);
		CONTAINED_BY_ROLES.put(TAB, tabListRole);
		
		List<String> treeRoles = new ArrayList<String>();
		treeRoles.add(GROUP);
		treeRoles.add(TREE);
		CONTAINED_BY_ROLES.put(TREEITEM, treeRoles);
		
		//GLOBAL ATTRIBUTES
		GLOBAL_ARIA.add("aria-atomic");
		GLOBAL_ARIA.add("aria-busy");
		GLOBAL_ARIA.add("aria-controls");
		GLOBAL_ARIA.add("aria-current");
		GLOBAL_ARIA.add("aria-describedby");
		GLOBAL_ARIA.add("aria-details");
		GLOBAL_ARIA.add(ARIA_DISABLED);
		GLOBAL_ARIA.add("aria-dropeffect");
		GLOBAL_ARIA.add(ARIA_ERRORMESSAGE);
		GLOBAL_ARIA.add("aria-flowto");
		GLOBAL_ARIA.add("aria-grabbed");
		GLOBAL_ARIA.add("aria-haspopup");
		GLOBAL_ARIA.add(ARIA_HIDDEN);
		GLOBAL_ARIA.add("aria-invalid");
		GLOBAL_ARIA.add("aria-keyshortcuts");
		GLOBAL_ARIA.add("aria-label");
		GLOBAL_ARIA.add("aria-labelledby");
		GLOBAL_ARIA.add("aria-live");
		GLOBAL_ARIA.add(ARIA_OWNS);
		GLOBAL_ARIA.add("aria-relevant");
		GLOBAL_ARIA.add(ARIA_ROLEDESCRIPTION);
	
		//REQUIRED ATTRIBS
		List<String> checked = new ArrayList<String>();
		// The checked list object is shared as the required list of checkbox, radio and switch,
		// and is copied into the checkbox allowed list below.
		checked.add(ARIA_CHECKED);
		REQUIRED_ATTRS.put(CHECKBOX, checked);

		List<String> controls = new ArrayList<String>();
		controls.add(ARIA_CONTROLS);
		controls.add(ARIA_EXPANDED);
		REQUIRED_ATTRS.put(COMBOBOX, controls);
		
		List<String> level = new ArrayList<String>();
		level.add(ARIA_LEVEL);
		REQUIRED_ATTRS.put(HEADING, level);
		
		List<String> selected = new ArrayList<String>();
		selected.add(ARIA_SELECTED);
		REQUIRED_ATTRS.put(OPTION, selected);
		
		REQUIRED_ATTRS.put(RADIO, checked);
		
		List<String> minMax = new ArrayList<String>();
		// minMax is shared by slider and spinbutton as their required list. Scrollbar requires
		// those three attributes plus aria-controls and aria-orientation, five in all.
		minMax.add(ARIA_VALUEMAX);
		minMax.add(ARIA_VALUEMIN);
		minMax.add(ARIA_VALUENOW);
		
		List<String> scrollbar = new ArrayList<String>();
		scrollbar.addAll(minMax);
		scrollbar.add(ARIA_CONTROLS);
		scrollbar.add(ARIA_ORIENTATION);
		
		REQUIRED_ATTRS.put(SCROLLBAR, scrollbar);
		REQUIRED_ATTRS.put(SLIDER, minMax);
		REQUIRED_ATTRS.put(SPINBUTTON, minMax);
		REQUIRED_ATTRS.put(SWITCH, checked);

		//ALLOWED ATTRIBUTES
		List<String> expanded = new ArrayList<String>();
		// The expanded list is a single object reused by many roles below. Any change to it widens
		// or narrows all of them at once.
		expanded.add(ARIA_EXPANDED);
		ALLOWED_ATTRIBUTES.put(ALERT, expanded);
		
		List<String> alertdialog = new ArrayList<String>();
		alertdialog.add(ARIA_EXPANDED);
		alertdialog.add(ARIA_MODAL);
		ALLOWED_ATTRIBUTES.put(ALERTDIALOG, alertdialog);
		
		List<String> application = new ArrayList<String>();
		application.add(ARIA_DESCENDANT);
		ALLOWED_ATTRIBUTES.put(APPLICATION, application);
		
		List<String> article = new ArrayList<String>();
		article.add(ARIA_EXPANDED);
		article.add(ARIA_POSINSET);
		article.add(ARIA_SETSIZE);
		ALLOWED_ATTRIBUTES.put(ARTICLE, article);
		
		ALLOWED_ATTRIBUTES.put(BANNER, expanded);
		
		List<String> button = new ArrayList<String>();
		button.add(ARIA_EXPANDED);
		button.add(ARIA_PRESSED);
		ALLOWED_ATTRIBUTES.put(BUTTON, button);
		
		List<String> cell = new ArrayList<String>();
		cell.add(ARIA_COLINDEX);
		cell.add("aria-colspan");
		cell.add(ARIA_ROWINDEX);
		cell.add(ARIA_ROWSPAN);
		cell.add(ARIA_EXPANDED);
		ALLOWED_ATTRIBUTES.put(CELL, cell);
		
		List<String> checkbox = new ArrayList<String>();
		checkbox.addAll(checked);
		checkbox.add("aria-readonly");
		ALLOWED_ATTRIBUTES.put(CHECKBOX, checkbox);
		
		List<String> gridcell = new ArrayList<String>();
		// Allowed lists are built by copying. gridcell is cell's five attributes plus three more.
		// header adds aria-sort to give nine and is shared by columnheader and rowheader. Because
		// addAll copies at this moment, a later change to cell does not reach gridcell or header.
		gridcell.addAll(cell);
		gridcell.add("aria-readonly");
		gridcell.add("aria-required");
		gridcell.add(ARIA_SELECTED);
		
		List<String> header = new ArrayList<String>();
		header.addAll(gridcell);
		header.add(ARIA_SORT);
		ALLOWED_ATTRIBUTES.put(COLUMNHEADER, header);
		
		List<String> select = new ArrayList<String>();
		select.add(ARIA_DESCENDANT);
		select.add(ARIA_EXPANDED);
		select.add(ARIA_ORIENTATION);
		
		List<String> combo = new ArrayList<String>();
		// select (activedescendant, expanded, orientation) is copied as the base of combobox,
		// listbox and radiogroup, and the object itself is shared by menu, menubar and toolbar.
		combo.addAll(select);
		combo.add("aria-autocomplete");
		combo.add("aria-readonly");
		combo.add("aria-required");
		ALLOWED_ATTRIBUTES.put(COMBOBOX, combo);
		
		ALLOWED_ATTRIBUTES.put(COMPLEMENTARY, expanded);
		ALLOWED_ATTRIBUTES.put(CONTENTINFO, expanded);
		ALLOWED_ATTRIBUTES.put(DEFINITION, expanded);
		ALLOWED_ATTRIBUTES.put(DIALOG, alertdialog);
		ALLOWED_ATTRIBUTES.put(DIRECTORY, expanded);
		ALLOWED_ATTRIBUTES.put(DOCUMENT, expanded);
		ALLOWED_ATTRIBUTES.put(FEED, expanded);
		ALLOWED_ATTRIBUTES.put(FIGURE, expanded);
		ALLOWED_ATTRIBUTES.put(FORM, expanded);
		
		List<String> grid = new ArrayList<String>();
		grid.add("aria-colcount");
		grid.add(ARIA_LEVEL);
		grid.add("aria-multiselectable");
		grid.add("aria-readonly");
		grid.add(ARIA_DESCENDANT);
		grid.add(ARIA_EXPANDED);
		grid.add(ARIA_ROWCOUNT);
		ALLOWED_ATTRIBUTES.put(GRID, grid);
		ALLOWED_ATTRIBUTES.put(GRIDCELL, gridcell);
		
		List<String> group = new ArrayList<String>();
		group.add(ARIA_DESCENDANT);
		group.add(ARIA_EXPANDED);
		ALLOWED_ATTRIBUTES.put(GROUP, group);
		
		List<String> heading = new ArrayList<String>();
		heading.add(ARIA_EXPANDED);
		heading.add(ARIA_LEVEL);
		ALLOWED_ATTRIBUTES.put(HEADING, heading);
		ALLOWED_ATTRIBUTES.put(IMG, expanded);
		ALLOWED_ATTRIBUTES.put(LINK, expanded);
		ALLOWED_ATTRIBUTES.put(LIST, expanded);
		
		List<String> listbox = new ArrayList<String>();
		listbox.addAll(select);
		listbox.add("aria-multiselectable");
		listbox.add(ARIA_REQUIRED);
		ALLOWED_ATTRIBUTES.put(LISTBOX, listbox);
		
		List<String> listitem = new ArrayList<String>();
		listitem.add(ARIA_LEVEL);
		listitem.add(ARIA_POSINSET);
		listitem.add(ARIA_SETSIZE);
		listitem.add(ARIA_EXPANDED);
		ALLOWED_ATTRIBUTES.put(LISTITEM, listitem);
		
		ALLOWED_ATTRIBUTES.put(LOG, expanded);
		ALLOWED_ATTRIBUTES.put(MAIN, expanded);
		ALLOWED_ATTRIBUTES.put(MARQUEE, expanded);
		ALLOWED_ATTRIBUTES.put(MATH, expanded);
		ALLOWED_ATTRIBUTES.put(MENU, select);
		ALLOWED_ATTRIBUTES.put(MENUBAR, select);
		
		List<String> menuitem = new ArrayList<String>();
		menuitem.add("aria-posinset");
		menuitem.add(ARIA_SETSIZE);
		ALLOWED_ATTRIBUTES.put(MENUITEM, menuitem);
		
		List<String> menuitemcb = new ArrayList<String>();
		menuitemcb.addAll(menuitem);
		// menuitemcheckbox and menuitemradio share one four-item list: menuitem's aria-posinset
		// and aria-setsize, followed by checkbox's aria-checked and aria-readonly.
		menuitemcb.addAll(checkbox);
		ALLOWED_ATTRIBUTES.put(MENUITEMCHECKBOX, menuitemcb);
		ALLOWED_ATTRIBUTES.put(MENUITEMRADIO, menuitemcb);
		ALLOWED_ATTRIBUTES.put(NAVIGATION, expanded);
		ALLOWED_ATTRIBUTES.put(NOTE, expanded);

		List<String> radio = new ArrayList<String>();
		radio.add(ARIA_CHECKED);
		radio.add("aria-posinset");
		radio.add(ARIA_SETSIZE);

		List<String> option = new ArrayList<String>();
		// option gets radio's three attributes plus aria-selected, while radio keeps the
		// three-item list.
		option.addAll(radio);
		option.add(ARIA_SELECTED);
		
		ALLOWED_ATTRIBUTES.put(OPTION, option);
		
		List<String> progress = new ArrayList<String>();
		progress.addAll(minMax);
		progress.add(ARIA_EXPANDED);
		progress.add(ARIA_VALUETEXT);
		ALLOWED_ATTRIBUTES.put(PROGRESSBAR, progress);
		ALLOWED_ATTRIBUTES.put(RADIO, radio);
		
		List<String> radiogroup = new ArrayList<String>();
		radiogroup.addAll(select);
		radiogroup.add("aria-readonly");
		radiogroup.add("aria-required");
		ALLOWED_ATTRIBUTES.put(RADIOGROUP, radiogroup);
		
		ALLOWED_ATTRIBUTES.put(REGION, expanded);
		
		List<String> row = new ArrayList<String>();
		row.add(ARIA_COLINDEX);
		row.add(ARIA_LEVEL);
		row.add(ARIA_ROWINDEX);
		row.add(ARIA_SELECTED);
		row.add(ARIA_DESCENDANT);
		row.add(ARIA_EXPANDED);
		ALLOWED_ATTRIBUTES.put(ROW, row);
		ALLOWED_ATTRIBUTES.put(ROWHEADER, header);
		
		List<String> scroll = new ArrayList<String>();
		// Scrollbar allows its five required attributes plus aria-valuetext.
		scroll.addAll(scrollbar);
		scroll.add(ARIA_VALUETEXT);
		ALLOWED_ATTRIBUTES.put(SCROLLBAR, scroll);
		ALLOWED_ATTRIBUTES.put(SEARCH, expanded);
		
		List<String> textbox = new ArrayList<String>();
		textbox.add(ARIA_DESCENDANT);
		textbox.add(ARIA_AUTOCOMPLETE);
		textbox.add("aria-multiline");
		textbox.add(ARIA_PLACEHOLDER);
		textbox.add(ARIA_READONLY);
		textbox.add(ARIA_REQUIRED);
		// The same list object serves both the searchbox and textbox roles.
		ALLOWED_ATTRIBUTES.put(SEARCHBOX, textbox);
		
		List<String> valuetext = new ArrayList<String>();
		valuetext.addAll(minMax);
		valuetext.add(ARIA_ORIENTATION);
		valuetext.add(ARIA_VALUETEXT);
		ALLOWED_ATTRIBUTES.put(SEPARATOR, valuetext);
		ALLOWED_ATTRIBUTES.put(SLIDER, valuetext);
		
		List<String> spinbutton = new ArrayList<String>();
		spinbutton.addAll(minMax);
		spinbutton.add(ARIA_DESCENDANT);
		spinbutton.add("aria-readonly");
		spinbutton.add("aria-required");
		spinbutton.add(ARIA_VALUETEXT);
		ALLOWED_ATTRIBUTES.put(SPINBUTTON, spinbutton);
		
		ALLOWED_ATTRIBUTES.put(STATUS, expanded);
		ALLOWED_ATTRIBUTES.put(SWITCH, checkbox);
		
		List<String> tab = new ArrayList<String>();
		tab.add("aria-posinset");
		tab.add("aria-selected");
		tab.add(ARIA_SETSIZE);
		tab.add(ARIA_EXPANDED);
		ALLOWED_ATTRIBUTES.put(TAB, tab);
		
		List<String> table = new ArrayList<String>();
		table.add("aria-colcount");
		table.add(ARIA_ROWCOUNT);
		table.add(ARIA_EXPANDED);
		ALLOWED_ATTRIBUTES.put(TABLE_ROLE, table);
		
		List<String> tablist = new ArrayList<String>();
		tablist.add(ARIA_LEVEL);
		tablist.add("aria-multiselectable");
		tablist.add(ARIA_ORIENTATION);
		tablist.add(ARIA_DESCENDANT);
		ALLOWED_ATTRIBUTES.put(TABLIST, tablist);
		
		ALLOWED_ATTRIBUTES.put(TABPANEL, expanded);
		ALLOWED_ATTRIBUTES.put(TERM, 	expanded);
		ALLOWED_ATTRIBUTES.put(TEXTBOX, textbox);
		ALLOWED_ATTRIBUTES.put(TIMER, 	expanded);
		ALLOWED_ATTRIBUTES.put(TOOLBAR, select);
		ALLOWED_ATTRIBUTES.put(TOOLTIP, expanded);
		// tree reuses the listbox list object, so changing either changes both.
		ALLOWED_ATTRIBUTES.put(TREE, listbox);
		
		List<String> treegrid = new ArrayList<String>();
		treegrid.addAll(grid);
		treegrid.add(ARIA_ORIENTATION);
		treegrid.add("aria-required");
		ALLOWED_ATTRIBUTES.put(TREEGRID, treegrid);
		
		List<String> treeitem = new ArrayList<String>();
		// treeitem copies listitem's four attributes, then adds aria-checked and aria-selected.
		treeitem.addAll(listitem);
		treeitem.add("aria-checked");
		treeitem.add("aria-selected");
		ALLOWED_ATTRIBUTES.put(TREEITEM, treeitem);
		
	}
	
	/**
	 * Turns a tag name into the key the tables use, based on the tag's attributes and, for footer
	 * and header, its ancestors. The branches form one if/else chain, so only the first matching
	 * rule applies, and a name that no branch matches comes back unchanged. A null attrs is
	 * treated as no attributes, and attribute values are read through piece.getAttr. Matching uses
	 * exact String.equals, so "IMG" falls through untouched. For example, an input with
	 * type="search" and a list attribute yields the combobox key; without list it yields the
	 * searchbox key.
	 */
	private static String getEffectiveElement(String element, Piece piece, Map<String,RealAttribute> attrs) {
		// A footer or header inside an article or section is treated as a default element
		if("a".equals(element) && (attrs == null || !attrs.containsKey(HREF))) {
			element = A_WITHOUT_HREF;
		}
		else if(AREA.equals(element) && (attrs == null || !attrs.containsKey(HREF))) {
			// This gives an area without href no implicit link role, since DEFAULT_ELEMENT has no
			// DEFAULT_ROLES entry.
			element = DEFAULT_ELEMENT;
		}
		else if ((FOOTER.equals(element) || HEADER.equals(element)) && 
				(ValidationTools.getParentItem(piece, ARTICLE) != null || ValidationTools.getParentItem(piece, SECTION) != null))	{
			element = DEFAULT_ELEMENT;
		}
		else if(LINK.equals(element) && (attrs == null || !attrs.containsKey(HREF))) {
			element = LINK_WITHOUT_HREF;
		}
		else if(H1.equals(element) || H2.equals(element) || H3.equals(element) || H4.equals(element) || H5.equals(element) ||H6.equals(element)) {
			// This text must stay identical to H1_6, which keys ROLES and DEFAULT_ROLES. All six
			// heading tags collapse to one key whose implicit role is heading.
			element = "h1 to h6";
		}
		else if(IMG.equals(element)) {
			// Only alt decides between the three img keys: present but empty gives the NO_ARIA
			// key, present and non-empty gives the img role, and absent gives DEFAULT_ELEMENT.
			if(attrs != null && attrs.containsKey(ALT)) {
				if(piece.getAttr(ALT).length() == 0) {
					element = IMG_WITH_BLANK_ALT;
				}
				else {
					element = IMG_WITH_ALT;
				}
			}
			else {
				element = DEFAULT_ELEMENT;
			}
		}
		else if(INPUT.equals(element) && attrs != null && attrs.containsKey(TYPE)) {
			// type is compared exactly, so type="Text" or an unlisted type such as date lands in
			// INPUT_WITH_OTHER_TYPE.
			String type = piece.getAttr(TYPE);
			
			if(BUTTON.equals(type) || IMAGE.equals(type)) {
				element = INPUT_BUTTON;
			}
			else if(CHECKBOX.equals(type)) {
				element = INPUT_CHECKBOX;
			}
			else 
			if(
				EMAIL.equals(type) ||
				TEL.equals(type) ||
				TEXT.equals(type) ||
				URL.equals(type)) {
				// A list attribute, whatever its value, turns email, tel, text or url into the
				// combobox key, whose implicit role requires aria-controls and aria-expanded.
				// Password ignores list.
				if(attrs.containsKey("list")) {
					element = INPUT_COMBOBOX;
				}
				else {
					element = INPUT_TEXTBOX;
				}
			}
			else if("search".equals(type)) {
				if(attrs.containsKey("list")) {
					element = INPUT_COMBOBOX;
				}
				else {
					element = INPUT_SEARCH;
				}
			}
			else if(PASSWORD.equals(type)) {
				element = INPUT_TEXTBOX;
			}
			else if(HIDDEN.equals(type)) {
				element = INPUT_HIDDEN;
			}
			else if(NUMBER.equals(type)) {
				element = INPUT_NUMBER;
			}
			else if(RADIO.equals(type)) {
				element = INPUT_RADIO;
			}
			else if(RANGE.equals(type)) {
				element = INPUT_RANGE;
			}
			else if(RESET.equals(type) || SUBMIT.equals(type)) {
				element = INPUT_SUBMIT;
			}
			else {
				element = INPUT_WITH_OTHER_TYPE;
			}
		}
		else if(MENU.equals(element) && attrs != null && attrs.containsKey(TYPE) && TOOLBAR.equals(piece.getAttr(TYPE))) {
			element = MENU_TOOLBAR;
		}
		else if(MENUITEM.equals(element) && attrs != null && attrs.containsKey(TYPE)) {
			String type = piece.getAttr(TYPE);
			
			if(COMMAND.equals(type)) {
				element = MENUITEM_COMMAND;
			}
			else if(CHECKBOX.equals(type)) {
				element = MENUITEM_CHECKBOX;
			}
			else if(RADIO.equals(type)) {
				element = MENUITEM_RADIO;
			}
		}
		
		return element;
	}
	
	/**
	 * Entry point for a tag's role attribute. attrValue is that attribute's value, and pieces is
	 * the full list of parsed pieces, used only for the aria-owns lookup. Each
	 * whitespace-separated token is checked on its own, so one call can record several problems.
	 */
	static void validateRoles(String attrValue, String element, Piece piece, List<Piece> pieces) {
		Map<String,RealAttribute> attrs = piece.getAttributes();
		
		// A tag with no attribute map is skipped entirely.
		if(attrs == null) return;
		
		// From here on only the effective key is used, never the raw tag name.
		element = getEffectiveElement(element, piece, attrs);
		
		// A banned role is reported once against the role attribute, and no token is examined.
		if(NO_ROLE_OR_ARIA.contains(element) || (NO_ROLE.contains(element))) {
			piece.setProblemAttribute(ValidationProblem.INVALID_ARIA, ROLE);
			
			return;
		}
		
		// StringTokenizer splits on its default whitespace delimiters, so role="button  link"
		// yields two tokens. An empty or blank value yields none, and nothing further is checked.
		StringTokenizer st = new StringTokenizer(attrValue);
		
		while(st.hasMoreTokens()) {
			String role = st.nextToken();
			validateRole(role, element, piece, attrs, pieces);
		}
	}
	
	/**
	 * Checks one role token against one element key, in a fixed order. presentation/none and
	 * abstract roles end the check first. Next the role must be allowed on the element. Then
	 * redundancy, ownership and required attributes follow. Example: an li with role="listitem"
	 * inside a ul passes the ROLES check and gets DONT_USE_DEFAULT_ROLE, because li's implicit
	 * role is listitem. It passes ownership because ul's implicit role is list.
	 */
	private static void validateRole(String role, String element, Piece piece, Map<String,RealAttribute> attrs, List<Piece> pieces) {
		// presentation and none need only the NO_PRESENTATION check. Returning here also skips the
		// default-role warning, ownership and required attributes.
		if(PRESENTATION.equals(role) || NONE.equals(role)) { 
			if(NO_PRESENTATION.contains(element)) {
				piece.setProblemValue(ValidationProblem.INVALID_ROLE,ROLE);
			}
			
			return;
		}
		
		// This runs before the ROLES lookup, so an abstract role fails even on an ANY_ROLE
		// element.
		if(INVALID_ROLES.contains(role)) {
			piece.setProblemValue(ValidationProblem.INVALID_ROLE,ROLE);
			
			return;
		}

		// Elements in the ANY_ROLE list skip the per-role lookup. Others need a ROLES entry for
		// the token that names their key. Example: role="link" on a button passes because the link
		// list names button, but on an li it fails with INVALID_ROLE.
		List<String> elements = ROLES.get(ANY_ROLE);
		
		//First check if valid for any role
		if(!elements.contains(element)) {
			//Second check if valid for this role
			elements = ROLES.get(role);
			
			if(elements == null) {
				//Invalid role
				piece.setProblemValue(ValidationProblem.INVALID_ROLE,ROLE);
				return;
			}
			
			//If invalid for this role either
			if(!elements.contains(element)) {
				piece.setProblemValue(ValidationProblem.INVALID_ROLE,ROLE);
				return;
			}	
		}
		
		// This applies whether the role passed through ANY_ROLE or through ROLES. A button with
		// role="button" is warned; a div has no implicit role and never is.
		String defaultRole = DEFAULT_ROLES.get(element);
		
		//If role is same as default role warn about including role
		if(defaultRole != null && defaultRole.equals(role)) {
			piece.setProblemValue(ValidationProblem.DONT_USE_DEFAULT_ROLE, ROLE);
		}
		
		List<String> ownerRoles = CONTAINED_BY_ROLES.get(role);
		
		if(ownerRoles != null) {
			boolean foundParent = false;
			
			// Every ancestor up to the root is examined, not just the parent. The inner break
			// leaves only the token loop, so the walk continues after a match and foundParent
			// simply stays true.
			Piece parentTag = piece.getParent(); 
					
			while(parentTag != null) {
				Map<String,RealAttribute> parentAttrs = parentTag.getAttributes();
				String parentRoles = null;
				
				if(parentAttrs != null) {
					// A written role on the ancestor takes precedence; its implicit role is used
					// only when it has no role attribute.
					parentRoles = parentTag.getAttr(ROLE);
				}
				
				if(parentRoles == null) {
					String parentElement = parentTag.getStrippedElement();
					
					if(parentElement != null) {
						// The ancestor goes through the same key mapping, so a ul ancestor
						// supplies list and a section ancestor supplies region.
						parentElement = getEffectiveElement(parentElement, parentTag, parentAttrs);
						parentRoles = DEFAULT_ROLES.get(parentElement);
					}
				}
				
				if(parentRoles != null) {
					// An ancestor with role="group list" is tested token by token, and one
					// matching token is enough.
					StringTokenizer st = new StringTokenizer(parentRoles);
					
					while(st.hasMoreTokens()) {
						String parentRole = st.nextToken();
						
						if(ownerRoles.contains(parentRole)) {
							foundParent = true;
							break;
						}
					}
				}
				
				parentTag = parentTag.getParent();
			}
			
			if(!foundParent) {
				//Not contained by parent
				String id = piece.getAttr(ID);
				
				if(id != null) {
					// This is a linear scan over every piece, repeated for each role token that
					// found no ancestor.
					for(Piece p : pieces) {
						// Only start tags that are Tag instances and not virtual are searched.
						if(p instanceof Tag && !p.isEndTag() && !p.isVirtual()) {
							String ids = p.getAttr("aria-owns");
							
							if(ids != null) {
								// The aria-owns value is split on whitespace, so aria-owns="a1 b2"
								// makes both ids owned.
								StringTokenizer st = new StringTokenizer(ids);
								
								while(st.hasMoreTokens()) {
									String token = st.nextToken();
									
									if(id.equals(token)) {
										foundParent = true;
										break;
									}
								}
								
								if(foundParent) {
									break;
								}
							}
						}
					}
				}
			}
			
			if(!foundParent) {
				// List.toString formats the owner roles, for example "[group, list]" for listitem.
				// The problem is attached to the role attribute with the MISSING_ARIA_ATTRIBUTE
				// code.
				piece.setProblemAttribute(new ValidationProblem("Elements with the '" + role + "' role must be owned by an element with one of these roles: " + ownerRoles, ValidationProblem.MISSING_ARIA_ATTRIBUTE), ROLE);
			}
		}
		
		// Reached for every token that passed the element check, even when a default-role warning
		// was recorded above.
		checkForRequiredAttrs(role, piece, attrs);
	}
	
	/**
	 * Entry point for one aria-* attribute on a tag; attrName is that attribute's name. The
	 * attribute is rejected outright on banned elements, and a warning is recorded when a native
	 * attribute duplicates it. The role set is the role attribute, else the implicit role, else
	 * presentation. The attribute must then be allowed for every role token.
	 */
	static void validateAria(String attrName, String element, Piece piece) {
		Map<String,RealAttribute> attrs = piece.getAttributes();
		
		if(attrs == null) return;
		
		element = getEffectiveElement(element, piece, attrs);
		
		if(NO_ROLE_OR_ARIA.contains(element) || NO_ARIA.contains(element)) {
			// Unlike in validateRoles, the problem is attached to the aria attribute itself rather
			// than to role.
			piece.setProblemAttribute(ValidationProblem.INVALID_ARIA, attrName);
			return;
		}
		
		String defaultAria = DEFAULT_ARIA.get(attrName);
		
		// A redundancy warning does not stop the check; the attribute is still tested against the
		// role below.
		if(defaultAria != null && attrs.containsKey(defaultAria)) {
			piece.setProblemAttribute(ValidationProblem.DONT_USE_DEFAULT_ARIA, attrName);
		}
		
		String role = piece.getAttr(ROLE);
		
		// Required attributes are checked here only for an implicit role; validateRole covers an
		// explicit one. This runs once per aria attribute, so a tag with three aria-* attributes
		// goes through it three times. Example: an input type="range" with only aria-valuenow is
		// an implicit slider, so aria-valuemax and aria-valuemin are reported missing, while
		// aria-valuenow is in slider's allowed list.
		if(role == null) {
			role = DEFAULT_ROLES.get(element);
			
			checkForRequiredAttrs(role, piece, attrs);
		}
		
		// presentation has no ALLOWED_ATTRIBUTES entry, so on a tag with no role at all, such as a
		// div, every non-global aria-* attribute is reported. checkForRequiredAttrs received null
		// above and added nothing.
		if(role == null) {
			role = PRESENTATION;
		}
		
		// Each token is checked separately, so the attribute must suit every listed role.
		// role="button link" with aria-pressed is reported once, for link. A blank role attribute
		// yields no tokens, and the attribute is not checked further.
		StringTokenizer st = new StringTokenizer(role);
		
		while(st.hasMoreTokens()) {
			role = st.nextToken();
			validateAriaAttribute(attrName, role, piece);
		}
	}
	
	/**
	 * Records one problem per missing attribute, on the tag rather than on an attribute. A null or
	 * unlisted role finds no entry and adds nothing. A slider with none of its attributes gets
	 * three problems.
	 */
	private static void checkForRequiredAttrs(String role, Piece piece, Map<String,RealAttribute> attrs) {
		List<String> requiredAttrs = REQUIRED_ATTRS.get(role);
		
		if(requiredAttrs != null) {
			for(String attr : requiredAttrs) {
				if(!attrs.containsKey(attr)) {
					piece.setProblem(new ValidationProblem("The '" + attr + "' attribute for this ARIA role is missing:", ValidationProblem.MISSING_ARIA_ATTRIBUTE));
				}
			}
		}
	}
	
	/**
	 * Checks one attribute name against one role. Global attributes pass at once. Otherwise the
	 * role needs an ALLOWED_ATTRIBUTES entry naming the attribute, so an unknown token such as
	 * "foo" makes every non-global attribute fail. Required attributes get no special pass here.
	 */
	private static void validateAriaAttribute(String attrName, String role, Piece piece) {
		//TODO: should we drop back to element type and check there like we do for attributes?
		if(GLOBAL_ARIA.contains(attrName)) return;
		
		List<String> allowedAttrs = ALLOWED_ATTRIBUTES.get(role);
		
		if(allowedAttrs == null || !allowedAttrs.contains(attrName)) {
			// The problem is attached to the offending attribute, and the message names it.
			piece.setProblemAttribute(new ValidationProblem("The '" + attrName + "' attribute is not allowed in this context:", ValidationProblem.INVALID_ARIA_ATTRIBUTE), attrName);
		}
	}
}
