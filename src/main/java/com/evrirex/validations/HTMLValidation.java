package com.evrirex.validations;

import com.evrirex.exceptions.ValidationException;
import com.evrirex.parser.DTDParser;
import com.evrirex.sgml.Attribute;
import com.evrirex.sgml.CData;
import com.evrirex.sgml.Element;
import com.evrirex.sgml.EntityEncoder;
import com.evrirex.sgml.Piece;
import com.evrirex.sgml.RealAttribute;
import com.evrirex.sgml.SupportedDTDs;
import com.evrirex.sgml.Tag;
import com.evrirex.sgml.TagValidator;
import com.evrirex.utils.FileUtils;
import com.evrirex.utils.GeneralUtils;
import com.evrirex.utils.TVReader;
import com.evrirex.validations.problem.ValidationProblem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

/**
This class performs the HTML/XML/XHTML validation checks.

If the file has an associated DTD, the tags are checked to conform this and the attributes also.
Similarly it checks there are no unknown tags or attributes.

XHTML/XML is slightly different to HTML (attributes must all have values, must be all lowercase, DOCTYPE must
be in a particular format, etc.) and these are checked here.
*/
public class HTMLValidation
{
   /** true until the first non-blank piece of the document has been seen */
   private boolean firstTag;
   /**
    * Set once any charset declaration is known: one of the three charsets passed to the
    * constructor, a well-formed xml declaration encoding, or a charset inside a meta content-type.
    * validate reports MISSING_CHARSET on the first piece only if this is still false at the end
    * and the reader is an HTTP stream.
    */
   private boolean charsetFound;
   /**
    * Chooses the severity for a DOCTYPE that doesn't carry the expected type: WRONG_DOCTYPE_ERROR
    * when true, WRONG_DOCTYPE_WARNING otherwise.
    */
   private boolean bestfit;
   /**
    * Taken from the parser and handed to Attribute.checkValue for every attribute value that
    * reaches commonAttributeChecks.
    */
   private EntityEncoder encoder;
   /**
    * True for XML and XHTML parsing; it switches on case-sensitive element and attribute names,
    * required attribute values, quoting, the uppercase DOCTYPE keyword and the xml declaration
    * handling in validate.
    */
   private boolean isXml;
   /**
    * Compared, ignoring case, with the DOCTYPE token values, and searched for markers such as
    * 'XHTML 1.1', 'XHTML Basic 1.1', 'XHTML+RDFa' and 'HTML 4.0' to select doctype-specific rules.
    */
   private String docType;
   /**
    * Element definitions keyed by element name; a piece whose element is absent here is reported
    * as NO_SUCH_ELEMENT and gets no further checks.
    */
   Map<String, Element> elements;
   /**
    * Set once a meta with http-equiv content-script-type and a content attribute has been
    * processed. Before HTML5, event handler attributes need either this flag or the matching HTTP
    * header. The flag is set after that meta's own attributes are checked, so it only affects the
    * pieces that follow.
    */
   private boolean scriptMetaTag;
   /**
    * Counterpart of scriptMetaTag for content-style-type; it relaxes the style attribute check on
    * later pieces in documents older than HTML5.
    */
   private boolean styleMetaTag;
   /**
    * Supplies the HTTP-level facts: the content-type header, whether the input came from an HTTP
    * stream, and whether script and style languages were declared in headers.
    */
   private TVReader reader;
   /**
    * The first piece with non-empty text, recorded in validate; it decides whether a DOCTYPE came
    * first, and it is where content-type header and missing charset problems are reported.
    */
   private Piece theFirstTag;
   /**
    * Charset from the content-type header; when present, every charset declared later must equal
    * it, ignoring case.
    */
   private String charset;
   /**
    * Charset implied by a byte order mark; a declared charset is compared with it only when the
    * header charset is absent or already matched.
    */
   private String bomCharset;
   /**
    * Filled by ValidationTools.uniqueIdCheck from the whole piece list at the start of validate,
    * so for, headers, list, form and similar attributes can refer to an id that appears later in
    * the document.
    */
   private Map<String, Piece> ids;
   /**
    * Filled in the same pass as ids; it resolves references by name, such as form before HTML5 and
    * usemap fragments in HTML5.
    */
   private Map<String, Piece> names;
   /**
    * Derived from docType in the constructor; it enables the HTML5-only element tests and relaxes
    * the rules for empty and boolean attribute values.
    */
   private boolean isHtml5;
   /**
    * Also derived from docType; when true it skips the single-main rule, the figcaption position
    * rules and the option label rule.
    */
   private boolean isHtml51;
   /**
    * Read from the parser; when true, every processing instruction is rejected and empty elements
    * must be written in self-closing form.
    */
   private boolean isPolyglot;
   /**
    * Counts meta charset declarations, both charset attributes and http-equiv content-type values
    * containing 'charset'; the second and later ones get ONLY_ONE_CHARSET. validate does not reset
    * it, so the count covers every call on this instance.
    */
   private int charsetCount;
   /**
    * Counts main elements in HTML5 documents that are not 5.1. It is incremented only when that
    * branch is reached, so the first main makes it 1 and passes and the second makes it 2 and is
    * flagged. Like charsetCount, validate does not reset it.
    */
   private int mainCount = 0;

   /**
    * Accepted meta name values, lowercased by the constructor so that the lowercased name
    * attribute can be looked up directly.
    */
   private List<String> metaNames;
   /**
    * Path of the installed meta names list, relative to the installation folder; readMetaNames
    * uses it to refresh the data-folder copy and as the fallback when that copy can't be opened.
    */
   private static final String ORIG_META_NAMES = "help/metanames";
   /**
    * File name of the meta names list in the data folder, which readMetaNames reads first.
    */
   public static final String META_NAMES_FILE = "metanames";

   /**
    * Event handler attribute names; before HTML5, each needs a declared default scripting
    * language, as checked in commonAttributeChecks.
    */
   private static final List<String> intrinsicEvents = new ArrayList<String>();
   /**
    * Elements whose id must equal their name attribute when both are present; checked by
    * checkIdAndName.
    */
   private static final List<String> nameTags = new ArrayList<String>();
   
   private static final String CONTENT = "content";
   private static final String SCRIPT_TYPE = "content-script-type";
   private static final String STYLE_TYPE = "content-style-type";
   private static final String META = "meta";
   private static final String DOCTYPE = "!doctype";
   private static final String HTTP_EQUIV = "http-equiv";
   private static final String HTML = "html";
   private static final String SHAPE = "shape";
   private static final String COORDS = "coords";
   private static final String BORDER = "border";
   private static final String FOR = "for";
   private static final String BUTTON = "button";
   private static final String RESET = "reset";
   private static final String OBJECT = "object";
   private static final String CANVAS = "canvas";
   private static final String INPUT = "input";
   private static final String TYPE = "type";
   private static final String HIDDEN = "hidden";
   private static final String HTML_40 = "HTML 4.0";
   private static final String XMLNS = "xmlns";
   private static final String ID = "id";   
   private static final String A = "a";
   private static final String NAME = "name";
   private static final String STYLE = "style";
   private static final String CONTENT_TYPE = "content-type";
   private static final String QUESTION_MARK = "?";
   private static final String AT = "@";
   private static final String XHTML_11 = "XHTML 1.1";
   private static final String BASIC_11 = "XHTML Basic 1.1";
   private static final String RDF = "XHTML+RDFa";
   private static final String XML = "?xml";
   private static final String VERSION = "version";
   private static final String ENCODING = "encoding";
   private static final String STANDALONE = "standalone";
   private static final String PUBLIC = "public";
   private static final String SYSTEM = "system";
   private static final String USEMAP = "usemap";
   private static final String MAP = "map";
   private static final String HEADERS = "headers";
   private static final String FORM = "form";
   private static final String TABLE = "table";
   private static final String LANG = "lang";
   private static final String XML_LANG = "xml:lang";
   private static final String AREA = "area";   
   private static final String LINK = "link";
   private static final String ITEMPROP = "itemprop";
   private static final String HEAD = "head";
   private static final String NOSCRIPT = "noscript";
   private static final String SCOPED = "scoped";
   private static final String DEL = "del";   
   private static final String INS = "ins";   
   private static final String AUDIO = "audio";
   private static final String IMG = "img";
   private static final String MENU = "menu";
   private static final String VIDEO = "video";
   private static final String CONTROLS = "controls";
   private static final String TOOLBAR = "toolbar";
   private static final String OL = "ol";
   private static final String LI = "li";
   private static final String VALUE = "value";
   private static final String FIGURE = "figure";
   private static final String FIGCAPTION = "figcaption";
   private static final String TBODY = "tbody";
   private static final String TR = "tr";
   private static final String COL = "col";
   private static final String COLGROUP = "colgroup";
   private static final String SPAN = "span";   
   private static final String THEAD = "thead";
   private static final String TFOOT = "tfoot";   
   private static final String DATALIST = "datalist";
   private static final String OPTION = "option";
   private static final String LABEL = "label";
   private static final String OUTPUT = "output";
   private static final String ITEMREF = "itemref";
   private static final String REFID = "refid";
   private static final String LIST = "list";
   private static final String ITEMTYPE = "itemtype";
   private static final String ITEMSCOPE = "itemscope";
   private static final String MAIN = "main";
   private static final String CONTEXTMENU = "contextmenu";
   private static final String POPUP = "popup";
   private static final String CONTEXT = "context";   
   private static final String MENUITEM = "menuitem";
   private static final String HR = "hr";   
   private static final String ICON = "icon";
   private static final String DISABLED = "disabled";   
   private static final String TEMPLATE = "template";
   private static final String TEXTAREA = "textarea";
   private static final String SELECT = "select";
   private static final String PROGRESS = "progress";
   private static final String METER = "meter";
   private static final String KEYGEN = "keygen";
   private static final String HEADER = "header";
   private static final String FOOTER = "footer";
   
   /**
    * Filled from BLOCK_ELEMENTS in the static block; a del or ins inside an inline parent has its
    * direct children with these names flagged outside HTML5.
    */
   private static final List<String> BLOCK = new ArrayList<String>();
   private static final String BLOCK_ELEMENTS = "p | h1 | h2 | h3 | h4 | h5 | h6 | ul | ol | dir | menu | pre | dl | div | center | noscript | noframes | blockquote | form | isindex | hr | table | fieldset | address";
   
   /**
    * Inline containers; outside HTML5, a del or ins inside one of these has its block-level direct
    * children flagged.
    */
   private static final List<String> INLINE_PARENTS = new ArrayList<String>();
   private static final String INLINE_PARENT_ELEMENTS = "tt | i | b | u | s | strike | big | small | em | strong | dfn | code | samp | kbd | var | cite | abbr | acronym | sub | sup | span | bdo | font | address | a | p | h1 | h2 | h3 | h4 | h5 | h6 | pre | q | dt | label | legend | caption ";

   /**
    * Flow elements that are not phrasing content; they are flagged as direct children of a, del,
    * ins, map, canvas, audio, video, noscript or object when that element sits inside a phrasing
    * parent.
    */
   private static final List<String> NOT_PHRASING = new ArrayList<String>();
   private static final String FLOW_NOT_PHRASING_ELEMENTS = "address | article | aside | blockquote | details | dialog | div | dl | fieldset | figure | footer | form | h1 | h2 | h3 | h4 | h5 | h6 | header | hr | main | menu | nav | ol | p | pre | section | style | table | ul | figcaption";
   
   /**
    * Parents whose content is phrasing only; they decide when the NOT_PHRASING check runs.
    */
   private static final List<String> PHRASING_PARENTS = new ArrayList<String>();
   private static final String PHRASING_PARENT_ELEMENTS = "h1 | h2 | h3 | h4 | h5 | h6 | p | pre | figcaption | q | cite | em | strong | small | mark | dfn | abbr | time | progress | meter | code | var | samp | kbd | sub | sup | span | i | b | bdo | ruby | dt | rt | rp | th | legend | label | button | datalist | output | summary";
   
   /**
    * Heading names; once a summary has a heading as a direct child, every other direct child of
    * that summary is flagged.
    */
   private static final List<String> HEADING = new ArrayList<String>();
   private static final String HEADING_ELEMENTS = "h1 | h2 | h3 | h4 | h5 | h6";
   private static final String SECTIONING_ELEMENTS = "article | aside | nav | section";
   /**
    * Sectioning elements; the walk up from a header or footer stops at the first one it reaches.
    */
   private static final List<String> SECTIONING_CONTENT = new ArrayList<String>();
   
   private static final String ACCEPT = "accept";
   private static final String ALT = "alt";
   private static final String AUTOCOMPLETE = "autocomplete";
   private static final String CAPTURE = "capture";   
   private static final String CHECKED = "checked";
   private static final String DIRNAME = "dirname";   
   private static final String FORMACTION = "formaction";
   private static final String FORMENCTYPE = "formenctype";
   private static final String FORMMETHOD = "formmethod";   
   private static final String FORMNOVALIDATE = "formnovalidate";    
   private static final String FORMTARGET = "formtarget";
   private static final String HEIGHT = "height";
   private static final String INPUTMODE = "inputmode";
   private static final String MAX = "max";
   private static final String MAXLENGTH = "maxlength";
   private static final String MIN = "min";
   private static final String MULTIPLE = "multiple";
   private static final String PATTERN = "pattern";
   private static final String PLACEHOLDER = "placeholder";
   private static final String READONLY = "readonly";
   private static final String REQUIRED = "required";
   private static final String SIZE = "size";   
   private static final String SRC = "src";
   private static final String SRCSET = "srcset";
   private static final String SIZES = "sizes";
   private static final String STEP = "step";   
   private static final String WIDTH = "width";
   private static final String IMAGE = "image";
   private static final String CHARSET_MIDDLE = "_charset_";
   private static final String URL = "url";
   private static final String NUMBER = "number";   
   private static final String CHARSET = "charset";   
   private static final String CONTENT_LANG = "content-language";
   private static final String DOWNLOAD = "download";
   private static final String SOURCE = "source";
   private static final String PICTURE = "picture";
   private static final String COMMAND = "command";
   private static final String RADIOGROUP = "radiogroup";
   private static final String RADIO = "radio";
   private static final String CHECKBOX = "checkbox";   
   private static final String DATA = "data";
   private static final String SUMMARY = "summary";
   private static final String LANGUAGE = "language";
   private static final String SCRIPT = "script";
   private static final String TARGET = "target";   
   private static final String REL = "rel";
   private static final String HREFLANG = "hreflang";
   private static final String MEDIA = "media";
   private static final String HREF = "href";
   /**
    * An img attribute name; commonAttributeChecks refuses it when an alt attribute is also
    * present.
    */
   private static final String GENERATOR = "generator-unable-to-provide-required-alt";
   private static final String PROPERTY = "property";
   private static final String RESOURCE = "resource";
   private static final String ROLE = "role";
   private static final String ARIA = "aria-";
   private static final String TEXT_JAVASCRIPT = "text/javascript";
   private static final String DEFAULT = "default";
   private static final String TEXT = "text";
   private static final String ONE_ZERO = "1.0";
   private static final String YES = "yes";
   private static final String NO = "no";
   private static final String LT = "&lt;";
   private static final String GT = "&gt;";
   private static final String OR = "' or '";
   private static final String SCHEMA_LOCATION = "xsi:schemaLocation";
   private static final String XSI = "xmlns:xsi";
   private static final String XMLSCHEMA = "http://www.w3.org/2001/XMLSchema-instance";
   private static final String IT_MUST_BE_XML_SCHEMA = "It must be \"" + XMLSCHEMA + "\":";
   private static final String XHTML11 = "-//W3C//DTD XHTML 1.1//EN";
   private static final String IT_MUST_BE_XHTML11 = "It must be \"" + XHTML11 + "\":";
   private static final String XHTML_BASIC11 = "-//W3C//DTD XHTML Basic 1.1//EN";
   private static final String IT_MUST_BE_BASIC11 = "It must be \"" + XHTML_BASIC11 + "\":";   
   private static final String RDFA1 = "XHTML+RDFa 1.0";
   private static final String RDFA11 = "XHTML+RDFa 1.1";
   private static final String IT_MUST_BE_RDFA = "It must be \"" + RDFA1 + "\" or \"" + RDFA11 + "\":";   
   private static final String CAP_CHARSET = "CHARSET";   
   
   /**
    * Form submission override attributes; each is refused on a button whose type is reset or
    * button.
    */
   private static final String[] FORM_ATTRS = {FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET};
   
   /**
    * Maps an input type value to the attributes not allowed with it. It is filled in the static
    * block, and types absent from the map get no such check. Several types share one array, so
    * changing an array changes every type mapped to it.
    */
   private static Map<String, String[]> INPUT_TYPES = new HashMap<String, String[]>();
   
   /**
    * Builds the lookup tables once, when the class loads. Each '|' list is tokenised and trimmed,
    * so an entry such as ' p ' becomes 'p' and matches stripped element names exactly.
    */
   static
   {
      nameTags.add("a");
      nameTags.add("applet");   
      nameTags.add("form");
      nameTags.add("frame");
      nameTags.add("iframe");
      nameTags.add("img");
      nameTags.add("map");

      intrinsicEvents.add("onclick");
      intrinsicEvents.add("ondblclick");
      intrinsicEvents.add("onmousedown");
      intrinsicEvents.add("onmouseup");
      intrinsicEvents.add("onmouseover");
      intrinsicEvents.add("onmousemove");
      intrinsicEvents.add("onmouseout");
      intrinsicEvents.add("onkeypress");
      intrinsicEvents.add("onkeydown");
      intrinsicEvents.add("onkeyup");
      intrinsicEvents.add("onfocus");
      intrinsicEvents.add("onblur");
      intrinsicEvents.add("onsubmit");
      intrinsicEvents.add("onreset");
      intrinsicEvents.add("onselect");
      intrinsicEvents.add("onchange");
      intrinsicEvents.add("onload");
      intrinsicEvents.add("onunload");
      
      StringTokenizer st = new StringTokenizer(FLOW_NOT_PHRASING_ELEMENTS, "|");
      while (st.hasMoreTokens())
      {
         NOT_PHRASING.add(st.nextToken().trim());
      }
      
      st = new StringTokenizer(PHRASING_PARENT_ELEMENTS, "|");
      while (st.hasMoreTokens())
      {
         PHRASING_PARENTS.add(st.nextToken().trim());
      }
      
      st = new StringTokenizer(BLOCK_ELEMENTS, "|");
      while (st.hasMoreTokens())
      {
        BLOCK.add(st.nextToken().trim());
      }
      
      st = new StringTokenizer(INLINE_PARENT_ELEMENTS, "|");
      while (st.hasMoreTokens())
      {
         INLINE_PARENTS.add(st.nextToken().trim());
      }

      
      st = new StringTokenizer(HEADING_ELEMENTS, "|");
      while (st.hasMoreTokens())
      {
        HEADING.add(st.nextToken().trim());
      }
      
      st = new StringTokenizer(SECTIONING_ELEMENTS, "|");
      while (st.hasMoreTokens())
      {
        SECTIONING_CONTENT.add(st.nextToken().trim());
      }

      // hidden, reset and button share this list, which also contains autocomplete and list, so
      // these types accept none of the text-entry, numeric or image attributes.
      String[] notAllowed = {ACCEPT, ALT, AUTOCOMPLETE, CAPTURE, CHECKED, DIRNAME, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, 
         HEIGHT, INPUTMODE, LIST, MAX, MAXLENGTH, MIN, MULTIPLE, PATTERN, PLACEHOLDER, READONLY, REQUIRED, SIZE, SRC, STEP, WIDTH};
      INPUT_TYPES.put(HIDDEN, notAllowed);
      INPUT_TYPES.put(RESET, notAllowed);
      INPUT_TYPES.put(BUTTON, notAllowed);

      // text and search leave out autocomplete, dirname, inputmode, list, maxlength, pattern,
      // placeholder, readonly, required and size, so those are allowed. For example, placeholder
      // on type=text passes but min is flagged.
      String[] notAllowed2 = {ACCEPT, ALT, CAPTURE, CHECKED, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, HEIGHT, MAX, MIN, MULTIPLE, SRC, STEP, WIDTH};
      INPUT_TYPES.put(TEXT, notAllowed2);
      INPUT_TYPES.put("search", notAllowed2);

      // url and tel use the text list plus dirname and inputmode.
      String[] notAllowed2a = {ACCEPT, ALT, CAPTURE, CHECKED, DIRNAME, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, HEIGHT, 
         INPUTMODE, MAX, MIN, MULTIPLE, SRC, STEP, WIDTH};
      INPUT_TYPES.put(URL, notAllowed2a);
      INPUT_TYPES.put("tel", notAllowed2a);

      // email uses the url list without multiple, so multiple is allowed on email.
      String[] notAllowed3 = {ACCEPT, ALT, CAPTURE, CHECKED, DIRNAME, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, HEIGHT, 
         INPUTMODE, MAX, MIN, SRC, STEP, WIDTH};
      INPUT_TYPES.put("email", notAllowed3);

      // password uses the url list plus list, so password also refuses a datalist reference.
      String[] notAllowed4 = {ACCEPT, ALT, CAPTURE, CHECKED, DIRNAME, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, HEIGHT, 
         INPUTMODE, LIST, MAX, MIN, MULTIPLE, SRC, STEP, WIDTH};
      INPUT_TYPES.put("password", notAllowed4);

      // The date and time types allow min, max, step, list, readonly, required and autocomplete,
      // but refuse maxlength, multiple, pattern, placeholder and size.
      String[] notAllowed5 = {ACCEPT, ALT, CAPTURE, CHECKED, DIRNAME, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, HEIGHT, 
         INPUTMODE, MAXLENGTH, MULTIPLE, PATTERN, PLACEHOLDER, SIZE, SRC, WIDTH};
      INPUT_TYPES.put("datetime", notAllowed5);
      INPUT_TYPES.put("date", notAllowed5);
      INPUT_TYPES.put("month", notAllowed5);
      INPUT_TYPES.put("week", notAllowed5);
      INPUT_TYPES.put("time", notAllowed5);
      INPUT_TYPES.put("datetime-local", notAllowed5);
      
      // number uses the date list minus placeholder, so a number input may have placeholder.
      String[] notAllowed5a = {ACCEPT, ALT, CAPTURE, CHECKED, DIRNAME, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, HEIGHT, 
         INPUTMODE, MAXLENGTH, MULTIPLE, PATTERN, SIZE, SRC, WIDTH};
      INPUT_TYPES.put(NUMBER, notAllowed5a);            
      
      // range allows min, max, step and list, but unlike number it refuses readonly and required.
      String[] notAllowed6 = {ACCEPT, ALT, CAPTURE, CHECKED, DIRNAME, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, HEIGHT, 
         INPUTMODE, MAXLENGTH, PATTERN, PLACEHOLDER, READONLY, REQUIRED, SIZE, SRC, WIDTH};
      INPUT_TYPES.put("range", notAllowed6);            

      // Among the attributes in these tables, color allows only autocomplete and list.
      String[] notAllowed7 = {ACCEPT, ALT, CAPTURE, CHECKED, DIRNAME, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, HEIGHT, 
         INPUTMODE, MAX, MAXLENGTH, MIN, MULTIPLE, PATTERN, PLACEHOLDER, READONLY, REQUIRED, SIZE, SRC, STEP, WIDTH};
      INPUT_TYPES.put("color", notAllowed7);            
      
      // checkbox and radio allow checked and required but refuse the text-entry and numeric
      // attributes.
      String[] notAllowed8 = {ACCEPT, ALT, AUTOCOMPLETE, CAPTURE, DIRNAME, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, HEIGHT, 
         INPUTMODE, LIST, MAX, MAXLENGTH, MIN, MULTIPLE, PATTERN, PLACEHOLDER, READONLY, SIZE, SRC, STEP, WIDTH};
      INPUT_TYPES.put(CHECKBOX, notAllowed8);
      INPUT_TYPES.put(RADIO, notAllowed8);

      // file allows accept, capture, multiple and required.
      String[] notAllowed9 = {ALT, AUTOCOMPLETE, CHECKED, DIRNAME, FORMACTION, FORMENCTYPE, FORMMETHOD, FORMNOVALIDATE, FORMTARGET, HEIGHT, 
         INPUTMODE, LIST, MAX, MAXLENGTH, MIN, PATTERN, PLACEHOLDER, READONLY, SIZE, SRC, STEP, WIDTH};
      INPUT_TYPES.put("file", notAllowed9);

      // submit is the only listed type besides image that allows the form override attributes.
      String[] notAllowed10 = {ACCEPT, ALT, AUTOCOMPLETE, CAPTURE, CHECKED, DIRNAME, HEIGHT, 
         INPUTMODE, LIST, MAX, MAXLENGTH, MIN, MULTIPLE, PATTERN, PLACEHOLDER, READONLY, REQUIRED, SIZE, SRC, STEP, WIDTH};
      INPUT_TYPES.put("submit", notAllowed10);
      
      // image allows alt, src, width, height and the form overrides, and refuses the rest.
      String[] notAllowed11 = {ACCEPT, AUTOCOMPLETE, CAPTURE, CHECKED, DIRNAME, INPUTMODE, LIST, MAX, MAXLENGTH, MIN, MULTIPLE, PATTERN, 
          PLACEHOLDER, READONLY, REQUIRED, SIZE, STEP};
      INPUT_TYPES.put(IMAGE, notAllowed11);

   }     

   /**
    * Takes the element and attribute definitions, encoder and XML and polyglot modes from the
    * parser, and the HTML version from docType. Only the content-type and BOM charsets are kept
    * for the mismatch checks in validateEncoding; the standard-equivalent charset only counts
    * towards charsetFound.
    */
   public HTMLValidation(DTDParser parser, String docType, boolean bestfit,
         TVReader reader, String contentTypeCharset, String bomCharset, String standardEquivCharset)
   {
      this.bestfit = bestfit;
      this.reader = reader;
      encoder = parser.getEncoder();
      isXml = parser.isXml();
      elements = parser.getElements();
      this.docType = docType;
      isHtml5 = SupportedDTDs.isHTML5(docType);
      isHtml51 = SupportedDTDs.isHTML51(docType);
      isPolyglot = parser.isPolyglot();

      this.charset = contentTypeCharset;
      this.bomCharset = bomCharset;
      if (contentTypeCharset != null || bomCharset != null || standardEquivCharset != null) charsetFound = true;

      // The meta name list is read and lowercased once per validator instance.
      metaNames = readMetaNames(false, true);
   }

   /**
    * Walks the pieces in document order and records problems on them. The list must hold the whole
    * document, because ids, names and the child scans in the helper methods search it by index.
    */
   public void validate(List<Piece> pieces)
      throws ValidationException
   {
	   // ids and names are rebuilt on every call, before any element check, because reference
	   // checks look up ids that may be defined later in the list.
	   ids = new HashMap<String, Piece>();
      names = new HashMap<String, Piece>();

      // The duplicate-id scan runs first and also fills ids and names, which the label, output,
      // headers, form and similar checks rely on later in the walk.
      ValidationTools.uniqueIdCheck(pieces, ids, names, true, 
            "Anchor 'name' and 'id' attributes must be unique in the same document:",
                                    ValidationProblem.NON_UNIQUE_ID);

      // firstTag stays true until a piece with text is seen; checkElement reads it to decide
      // whether a DOCTYPE came first or is missing.
      firstTag = true;
      theFirstTag = null;
      boolean xmlDecFound = false;
      for (final Piece piece : pieces)
      {
         // Skipped pieces never reach checkElement, so they also can never become theFirstTag.
         if (piece.isMalformed() || piece.getStrippedElement() == null
                 || !piece.canRecordType(ValidationProblem.HTML_VALIDATION))
            continue;

         if (isXml)
         {
            // For XHTML/XML documents we don't bother checking cdata sections,
            // nor attributes
            if (piece instanceof CData) continue;
            // In XML, pieces whose element starts with '@' are skipped along with CDATA sections.
            if (piece.getElement(false).startsWith(AT)) continue;

            // check for xml declaration and untidy processing instruction
            if (piece.getElement(false).startsWith(QUESTION_MARK))
            {
               // Polyglot documents allow no processing instructions at all, the xml declaration
               // included, so each one is flagged and none is validated.
               if (isPolyglot)
               {
                  piece.setProblem(ValidationProblem.NO_PIS);

                  continue;
               }

               // Only a processing instruction named exactly '?xml' is treated as the declaration;
               // validateDeclaration checks its attributes wherever it appears.
               boolean xmlDeclaration = false;

               // xml declaration stuff goes here
               if (piece.getElement(false).equals(XML))
               {
                  xmlDeclaration = true;
                  validateDeclaration(piece);
               }

               // Before any tag, an xml declaration is accepted and xmlDecFound is set, after
               // which any further processing instruction before the first tag also passes.
               // firstTag is left true, so the DOCTYPE after the declaration still counts as
               // first.
               if (firstTag)
               {
                  if (xmlDecFound || xmlDeclaration)
                  {
                     xmlDecFound = true;

                     continue;
                  }
                  else
                  {
                     // xml declaration wasn't first
                     piece.setProblem(ValidationProblem.XML_DEC_NOT_FIRST);

                     continue;
                  }
               }

               // a later xml declaration is either a duplicate or not first
               if (xmlDeclaration)
               {
                  // A second declaration is a duplicate; a first one found after other content is
                  // reported as not first.
                  if (xmlDecFound)
                  {
                     piece.setProblem(ValidationProblem.XML_DEC_DUPLICATE);
                  }
                  else
                  {
                     piece.setProblem(ValidationProblem.XML_DEC_NOT_FIRST);
                     firstTag = true;
                  }

                  xmlDecFound = true;
               }

               // Every processing instruction ends here, so none of them is passed to
               // checkElement.
               continue;
            }
         }

         // checkElement runs before firstTag is cleared, so the first piece with text is itself
         // checked while firstTag is still true.
         checkElement(piece, pieces);

         // if it's definitely the first tag (ie. not just text before it)
         // then we record it
         if (firstTag)
         {
            // A leading piece with empty text leaves firstTag true, so a DOCTYPE that follows it
            // is still accepted as first.
            if (piece.getText() != null && piece.getText().length() != 0)
            {
               theFirstTag = piece;
               firstTag = false;
            }
         }
      }

      // theFirstTag stays null only when no piece had text; the header and charset checks are then
      // skipped.
      if (theFirstTag != null)
      {
         // The HTTP content-type header is checked with httpHeader true, so its problems are
         // placed on the first piece as a whole and no charset is read from it here.
         if (reader.getContentTypeHeader() != null)
            checkContentType(theFirstTag, reader.getContentTypeHeader(), true);

         // A charset declaration is required only for input read over HTTP. The flag may have been
         // set by the constructor, by the xml declaration, or by a meta content-type during the
         // walk.
         if (!charsetFound && reader.isHttpStream())
         {
            theFirstTag.setProblem(ValidationProblem.MISSING_CHARSET);
         }
      }
   }

   /**
    * Checks the attributes of an xml declaration: version must be '1.0', encoding must be a name
    * with no invalid character and no colon, and standalone must be 'yes' or 'no'. An attribute
    * named '?' is ignored, any other name is reported as unknown, and a missing version is
    * reported once after the loop.
    */
   private void validateDeclaration(Piece piece)
   {
      boolean foundVersion;
      Map<String, RealAttribute> attributes = piece.getAttributes();

      if (attributes == null)
      {
         piece.setProblem(ValidationProblem.MISSING_XML_VERSION);
      }
      else
      {
         // scan all attributes and check them
         foundVersion = false;

         for (String attrName : attributes.keySet())
         {
            if (attrName.equals(VERSION))
            {
               foundVersion = true;

               String version = piece.getAttr(VERSION);

               // Both version="1.1" and a version with no value get BAD_XML_VERSION.
               if (version == null || !version.equals(ONE_ZERO))
                  piece.setProblemValue(ValidationProblem.BAD_XML_VERSION,VERSION);
            }
            else if (attrName.equals(ENCODING))
            {
               String value = piece.getAttr(ENCODING);

               // Attribute.validID returns -1 when every character is allowed and a position
               // otherwise, so any non-negative result, or any colon, rejects the encoding.
               if (value == null || Attribute.validID(value, false) != -1
                       || value.indexOf(':') != -1)
               {
                  piece.setProblemValue(ValidationProblem.BAD_XML_ENCODING,ENCODING);
               }
               else
               {
                  // A well-formed encoding counts as a declared charset even if Java doesn't
                  // support it; validateEncoding then reports an unsupported or mismatching name.
                  charsetFound = true;
                  validateEncoding(value, piece, ENCODING);
               }
            }
            else if (attrName.equals(STANDALONE))
            {
               String value = piece.getAttr(STANDALONE);

               if (value == null
                       || !(value.equals(YES) || value.equals(NO)))
               {
                  piece.setProblemValue(ValidationProblem.BAD_XML_STANDALONE,STANDALONE);
               }
            }
            else if (!attrName.equals(QUESTION_MARK))
            {
               piece.setProblemAttribute(ValidationProblem.UNKNOWN_XML_ATTRIBUTE, attrName);
            }
         }

         if (!foundVersion)
         {
            piece.setProblem(ValidationProblem.MISSING_XML_VERSION);
         }
      }      
   }

   /**
    * Runs the structural checks for one piece. An element unknown to the definitions is reported
    * and gets no further checks. For every Tag the self-closing form is checked; then the piece is
    * handled either as a DOCTYPE or through end-tag handling, content-model checks against its
    * parent's TagValidator, element-specific rules and attribute checks. A parent's validator is
    * created by makeValidator when its start tag is processed and finalised at its end tag, which
    * is why pieces must arrive in document order.
    */
   private void checkElement(Piece piece, List<Piece> pieces)
      throws ValidationException
   {
      Piece parentTag;
      Element e;
      String element = piece.getElement(isXml);

      parentTag = piece.getParent();

      // check if it's a valid tag
      if (!elements.containsKey(element))
      {
         piece.setProblemElement(ValidationProblem.NO_SUCH_ELEMENT);
         return;
      }

      element = piece.getStrippedElement();
      e = elements.get(element);

      if (piece instanceof Tag)
      {
         // XML and HTML5 allow the self-closing form only on elements the definitions declare
         // empty; end tags are exempt.
         if (piece.isSingleton())
         {
            if (isXml || isHtml5)
            {  
               if (!piece.isEndTag() && !e.isEmptyElement())
               {
                  piece.setProblem(ValidationProblem.NON_EMPTY_SINGLETON);
               }
            }
            else
            {
               // Older HTML rejects every self-closing tag. When the tag text is known, the
               // problem covers its last character: for example, text of length 5 marks the range
               // 4 to 5.
               if (piece.getText() == null) piece.setProblem(ValidationProblem.BAD_SINGLETON);
               else
               {
                  int len = piece.getText().length();
                  piece.setProblem(ValidationProblem.BAD_SINGLETON, len - 1, len);
               }
            }
         }
         else
         {
            // Polyglot documents require the opposite as well: a start tag of an empty element
            // must be self-closing.
            if (isPolyglot && !piece.isEndTag() && e.isEmptyElement())
            {
               piece.setProblem(ValidationProblem.NON_SINGLETON);
            }
         }
      }

      if (DOCTYPE.equals(element))
      {
         if (parentTag != null)
         {
            piece.setProblemElement(ValidationProblem.TOP_LEVEL_ELEMENT);
         }

         // DOCTYPE isn't first if either the first tag found is a tag (!!)
         // or if it's a piece of text with non-blank text
         if (!firstTag)
         {
            if (theFirstTag instanceof Tag || (theFirstTag.getText() != null
                    && theFirstTag.getText().length() != 0))
            {
               piece.setProblemElement(ValidationProblem.NOT_FIRST_TAG);
            }
         }

         if (isXml)
         {
        	 // XML requires the keyword to be written exactly as '!DOCTYPE'; any other casing of
        	 // the original element is flagged.
        	 if (!piece.getOrigElement(isXml).equals(DOCTYPE.toUpperCase(Locale.ENGLISH)))
        		 piece.setProblemElement(ValidationProblem.XML_DOCTYPE_MIXED_CASE);
         }

         Map<String, RealAttribute> attributes = piece.getAttributes();
         boolean foundType = false;
         boolean foundID = false;

         if (attributes != null)
         {
            for (RealAttribute attr : attributes.values())
            {
               String val = attr.getValue();

               if (val.equals("NO_VAL")) continue;

               if (val.equalsIgnoreCase(docType))
               {  
                  foundType = true;
               }
               else if (val.startsWith("http://") || val.startsWith("https://"))
               {
                  foundID = true;
               }
            }
         }

         // In HTML5 the minimal form with only the 'html' token passes. A token matching docType
         // also requires the SYSTEM keyword. Any other doctype with more than one attribute is
         // reported as wrong, with a severity chosen by bestfit.
         if (isHtml5)
         {
            // optional element, but this is the form that html5 should be
            if (attributes != null && attributes.containsKey(HTML))
            {
            	String rootElement = piece.getOrigAttrName(HTML, false);
            	if(rootElement!=null && isXml && !rootElement.equals(HTML))
            	{
            		piece.setProblemAttribute(ValidationProblem.ROOT_MIXED_CASE,HTML);
            	}
            }
            else
            {
               piece.setProblem(ValidationProblem.MISSING_ROOT_ELEMENT);
            }

            if (foundType)
            {
               String rootElement = piece.getOrigAttrName(HTML, false);
               if(rootElement!=null && isXml && !rootElement.equals(HTML))
               {
                 piece.setProblemAttribute(ValidationProblem.ROOT_MIXED_CASE,HTML);
               }

               if (attributes != null && attributes.containsKey(SYSTEM))
               {
                  String systemKey = piece.getOrigAttrName(SYSTEM, false);
                  // In XML the keyword must be uppercase, so 'system' or 'System' is flagged.
                  if(systemKey!=null && isXml && !systemKey.equals(SYSTEM.toUpperCase(Locale.ENGLISH)))
                  {
                    piece.setProblemAttribute(ValidationProblem.SYSTEM_MIXED_CASE,SYSTEM);
                  }
               }
               else
               {
                  piece.setProblem(ValidationProblem.MISSING_SYSTEM_KEYWORD);
               }
            }
            else if (attributes != null && attributes.size() > 1)
            {
               if (bestfit) piece.setProblem(ValidationProblem.WRONG_DOCTYPE_ERROR);
               else piece.setProblem(ValidationProblem.WRONG_DOCTYPE_WARNING);
            }
         }
         else
         {
            // Doctypes older than HTML5 must contain the expected type string. When they do, XML
            // also needs an http(s) system identifier, and both XML and HTML need the html root
            // name and the PUBLIC keyword, uppercase in XML.
            if (!foundType)
            {
               if (bestfit) piece.setProblem(ValidationProblem.WRONG_DOCTYPE_ERROR);
               else piece.setProblem(ValidationProblem.WRONG_DOCTYPE_WARNING);
            }
            else
            {
               if (isXml && !foundID)
               {
                  piece.setProblem(ValidationProblem.MISSING_SYSTEM_ID);
               }
               
               if (attributes!=null && attributes.containsKey(HTML))
               {
               	String rootElement = piece.getOrigAttrName(HTML, false);
               	if(rootElement!=null && isXml && !rootElement.equals(HTML))
               		piece.setProblemAttribute(ValidationProblem.ROOT_MIXED_CASE,HTML);
               }
               else piece.setProblem(ValidationProblem.MISSING_ROOT_ELEMENT);   

               if (attributes != null && attributes.containsKey(PUBLIC))
               {
                  String publicKey = piece.getOrigAttrName(PUBLIC, false);
                  if(publicKey!=null && isXml && !publicKey.equals(PUBLIC.toUpperCase(Locale.ENGLISH)))
                  {
                    piece.setProblemAttribute(ValidationProblem.PUBLIC_MIXED_CASE,PUBLIC);
                  }
               }
               else
               {
                  piece.setProblem(ValidationProblem.MISSING_PUBLIC_KEYWORD);
               }
            }
         }
      }
      else
      {
         // check for valid 1st tag -- since we haven't found a DOCTYPE and this
         // is the first tag, the DOCTYPE is missing
         // Don't complain if there was just blank text before the tag
         if (firstTag && (piece instanceof Tag || (piece.getText() != null 
            		&& piece.getText().length() != 0)))
         {           
            piece.setProblem(ValidationProblem.MISSING_DOCTYPE);
         }

         // In XML the element name as written must equal the name used for the definition lookup;
         // otherwise it is flagged as wrong case.
         if (isXml && piece instanceof Tag)
         {
            if (!piece.getElement(isXml).equals(piece.getOrigElement(isXml)))
               piece.setProblemElement(ValidationProblem.WRONG_CASE_ELEMENT);
         }

         // close current tag if necessary etc.
         if (piece.isEndTag())
         {
            // Elements that the definitions mark as having no end tag are flagged when an end tag
            // appears.
            if (e.mustntHaveEndTag())
            {
               piece.setProblemElement(ValidationProblem.NO_END_TAG_ALLOWED);
            }

            // Reaching the end tag completes the start tag's content model: finalise returns the
            // names of required children never seen, or null, and removeValidator is then called.
            if (piece.hasMatchingTag())
            {
               TagValidator validator = piece.getMatchingTag().getValidator();
               if (validator != null)
               {
                  String missingElement = validator.finalise();
                  piece.removeValidator();

                  if (missingElement != null)
                  {
                     piece.setProblem(new ValidationProblem("One or more of the following tags are missing from within the enclosing tag: " 
                             + missingElement, ValidationProblem.MISSING_ELEMENT));
                  }
               }
            }

            // End tags stop here, so they get no placement, content-model or attribute checks.
            return;
         }

         // A start tag that must be closed, has no matching end tag and is not self-closing is
         // reported as missing its end tag.
         if (e.mustHaveEndTag() && !piece.hasMatchingTag() && !piece.isSingleton())
         {
            piece.setProblemElement(ValidationProblem.MISSING_END_TAG);
         }
         
         // The validator is created before this piece's children are reached, so each child can be
         // checked against it through getParent().getValidator().
         piece.makeValidator(e);
         
         // check validation rules to make sure piece is correct
         if (parentTag == null)
         {
            // only html may be at the top level
            if (!(HTML.equals(element)) 
           			 && (piece instanceof Tag || (piece.getText() !=null 
           		           		    		&& piece.getText().length()!= 0)))
            {
               // XML and older HTML use different problem kinds; a top-level piece with empty text
               // is exempt.
               if (isXml)
                  piece.setProblemElement(ValidationProblem.NOT_TOP_LEVEL_ELEMENT);
               else piece.setProblemElement(ValidationProblem.NOT_TOP_LEVEL_ELEMENT_OLD);
            }
         }
         else
         {
            if (HTML.equals(element))
            {
               // html must be at the top level
               piece.setProblemElement(ValidationProblem.TOP_LEVEL_ELEMENT);
            }
            
            ValidationProblem message = null;

            TagValidator validator = parentTag.getValidator();

            // The stages run in order: ordered items, unordered items, list membership, then
            // exclusions. Each later stage runs only if the earlier ones found nothing, and after
            // each of the first three, checkInclusions may clear the message when an ancestor
            // includes the element.
            if (validator != null)
            {
               // ordered elements -- required items
               message = validator.checkOrderedItems(element);
               message = checkInclusions(message, element, parentTag);

               if (message != null) piece.setProblemElement(message);
               else
               {
                  // unordered elements -- required items
                  message = validator.checkUnorderedItems(element);
                  message = checkInclusions(message, element, parentTag);

                  if (message != null) piece.setProblemElement(message);
                  else
                  {
                     // elements in list -- required items
                     message = validator.inList(element);
                     message = checkInclusions(message, element, parentTag);

                     if (message != null) piece.setProblemElement(message);
                     else
                     {
                        // excluded items
                        message = checkExclusions(element, parentTag);

                        if (message != null) piece.setProblemElement(message);
                     }
                  }
               }
            }

            // Element-specific rules run for every start piece that has a parent, even when a
            // content-model problem has already been recorded.
            specificElementTests(element, piece, parentTag, pieces);
         }

         // Only Tag pieces have their attributes checked; e.getAttr() may be null for an element
         // with no attribute definition, which checkAttributes handles.
         if (piece instanceof Tag)
            checkAttributes(piece, pieces, e.getAttr());

         // save style or script type info for when we need to validate attributes
         if (META.equals(element))
         {
            // The http-equiv value is compared ignoring case, and a content attribute must also be
            // present for either flag to be set.
            String httpHeader = piece.getAttr(HTTP_EQUIV);
            if (httpHeader != null && piece.getAttr(CONTENT)!=null)
            {
               if ( SCRIPT_TYPE.equalsIgnoreCase(httpHeader) )
                  scriptMetaTag = true;

               if ( STYLE_TYPE.equalsIgnoreCase(httpHeader) )
                  styleMetaTag = true;
            }
         }
      }
   }

   /**
    * Applies element rules that depend on the parent, ancestors or children. In HTML5 a single
    * else-if chain applies at most one rule, chosen by element or parent name, so an element that
    * matches an earlier branch never reaches a later one. The a and button parent check after the
    * chain runs on its own. Outside HTML5, only the table tbody rule and the del and ins
    * block-content rule apply.
    */
   private void specificElementTests(String element, Piece piece, Piece parentTag, List<Piece> pieces)
   {
      String parentElement = parentTag.getStrippedElement();
      if (parentElement == null) return;
      
      if (isHtml5)
      {
         if (parentElement != null && NOSCRIPT.equals(parentElement)
               && ValidationTools.getParentItem(parentTag, HEAD) != null && !LINK.equals(element) 
               && !STYLE.equals(element) && !META.equals(element))
         {
            // inside a <noscript> in the head only link, style and meta are allowed
            piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
         }
         else if (MAIN.equals(element) && !isHtml51 && ++mainCount > 1)
         {
            // ++mainCount runs only when the element is main and the document is not HTML 5.1,
            // because && stops at the first false operand.
            piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);            
         }
         else if (HEADER.equals(element) || FOOTER.equals(element))
         {      
            // Walks up from the parent: a header or footer ancestor flags the piece, and the walk
            // stops at the first sectioning element, at the root, or at an ancestor with no
            // element name. For example, header > div > footer flags the footer when the walk
            // reaches header, but header > section > footer stops at section and passes.
            do 
            {              
               if (HEADER.equals(parentElement) || FOOTER.equals(parentElement))
               {
                  // it's not allowed inside <header> or <footer>
                  piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);            
               }
               
               if (SECTIONING_CONTENT.contains(parentElement))
               {
                  // we shouldn't cross sections so stop here (whether good or bad!)
                  break;
               }   
               
               parentTag = parentTag.getParent();
               if (parentTag != null) parentElement = parentTag.getStrippedElement();
               
            } while (parentTag != null && parentElement != null); 
         }
         else if (PICTURE.equals(element))
         {
            // onlyOneAllowed flags every img when there is more than one, and returns false when
            // there is none; that case is reported as a missing img.
            if (!onlyOneAllowed(IMG, piece, pieces))
               piece.setProblem(new ValidationProblem("One or more of the following tags are missing from within the enclosing tag: " 
                       + IMG, ValidationProblem.MISSING_ELEMENT));
         }  
         else if (SOURCE.equals(element))
         {
            // Inside picture, source takes srcset and not src. Under any other parent that has its
            // own src attribute, source is not allowed at all. Otherwise source needs src and may
            // not use srcset, sizes or media.
            if (PICTURE.equals(parentElement))
            {
               if (piece.getAttr(SRCSET) == null)
                  piece.setProblem(new ValidationProblem("The 'srcset' attribute for this tag is missing:", 
                        ValidationProblem.MISSING_ATTRIBUTE));
               
               if (piece.getAttr(SRC) != null) piece.setProblemAttribute(
               		new ValidationProblem("The 'src' attribute is not allowed in this context:", 
               				ValidationProblem.ATTRIBUTE_NOT_ALLOWED), SRC);
            }
            else if (parentTag.getAttr(SRC) != null) piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
            else
            {
               if (piece.getAttr(SRC) == null)
                  piece.setProblem(new ValidationProblem("The 'src' attribute for this tag is missing:", 
                        ValidationProblem.MISSING_ATTRIBUTE));
               
               if (piece.getAttr(SRCSET) != null) piece.setProblemAttribute(
               		new ValidationProblem("The 'srcset' attribute is not allowed in this context:", 
               				ValidationProblem.ATTRIBUTE_NOT_ALLOWED), SRCSET);

               if (piece.getAttr(SIZES) != null) piece.setProblemAttribute(
               		new ValidationProblem("The 'sizes' attribute is not allowed in this context:", 
               				ValidationProblem.ATTRIBUTE_NOT_ALLOWED), SIZES);

               if (piece.getAttr(MEDIA) != null) piece.setProblemAttribute(
               		new ValidationProblem("The 'media' attribute is not allowed in this context:", 
               				ValidationProblem.ATTRIBUTE_NOT_ALLOWED), MEDIA);
            }
         }
         else if (BUTTON.equals(element) && piece.getAttr(MENU) != null)
         {
        	// A button with a menu attribute must have type exactly 'menu'; a missing type is
        	// flagged as well.
        	String type = piece.getAttr(TYPE);
        	if (type == null || !MENU.equals(type)) piece.setProblemValue(
        			new ValidationProblem("The 'type' attribute does not have a valid value: ",
        					ValidationProblem.INVALID_ATTR_VALUE), TYPE);
         }   
         else if (MENUITEM.equals(element) && piece.getAttr(TYPE) == null)
         {
        	// This branch takes every menuitem that has no type, whatever its parent, so the
        	// menu-parent branch and the later menuitem branch never see an untyped one.
        	if (piece.getAttr(RADIOGROUP) != null) piece.setProblemAttribute(
        			new ValidationProblem("The 'radiogroup' attribute is not allowed in this context:", 
        					ValidationProblem.ATTRIBUTE_NOT_ALLOWED), RADIOGROUP);

        	if (piece.getAttr(CHECKED) != null) piece.setProblemAttribute(
        			new ValidationProblem("The 'checked' attribute is not allowed in this context:", 
        					ValidationProblem.ATTRIBUTE_NOT_ALLOWED), CHECKED);
         }   
         else if (AREA.equals(element))
         {
        	// area must be inside a map or a template
        	if (ValidationTools.getParentItem(piece, MAP) == null &&
					   ValidationTools.getParentItem(piece, TEMPLATE) == null)
        	{
        		piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
        	}
        		
        	// Any shape value other than 'default' needs coords; an area with no shape attribute
        	// needs nothing here.
        	String shape = piece.getAttr(SHAPE);
        	if (shape != null && !DEFAULT.equals(shape) && piece.getAttr(COORDS) == null)
        		piece.setProblem(new ValidationProblem("The 'coords' attribute for this tag is missing:", 
        				ValidationProblem.MISSING_ATTRIBUTE));
        	
        	// Only an area with href needs a non-empty alt.
        	if (piece.getAttr(HREF) != null)
        	{
        		String alt = piece.getAttr(ALT);
        		if (alt == null || alt.isEmpty()) piece.setProblem(
        				new ValidationProblem("The 'alt' attribute for this tag is missing:", 
        						ValidationProblem.MISSING_ATTRIBUTE));
        	}
         }  
         else if (LINK.equals(element))
         {              
        	if (piece.getAttr(ITEMPROP) == null && piece.getAttr(PROPERTY) == null)
        	{
        		// if attributes contain itemprop or property then it can be anywhere but normally
          	//   must be inside <head>, <noscript> or <template>
        		if (!HEAD.equals(parentElement) && !NOSCRIPT.equals(parentElement) && 
        				!TEMPLATE.equals(parentElement))
        		{
        			piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
        		}
        	}
        	
          // a <noscript> parent must itself be inside the head
          if (NOSCRIPT.equals(parentElement) && ValidationTools.getParentItem(parentTag, HEAD) == null)
            piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);                
          
        	// checking resource and href
        	Map<String, RealAttribute> attrs = piece.getAttributes();
        	// Either resource or href satisfies the target requirement; a link with no attributes
        	// fails both this check and the rel check below.
        	if (attrs == null || (!attrs.containsKey(RESOURCE) && !attrs.containsKey(HREF)))
        		piece.setProblem(new ValidationProblem("The 'href' attribute for this tag is missing:", 
        				ValidationProblem.MISSING_ATTRIBUTE));
        	
        	// need either property, rel or itemprop
        	if (attrs == null || (!attrs.containsKey(PROPERTY) && !attrs.containsKey(REL) && !attrs.containsKey(ITEMPROP)))
        		piece.setProblem(new ValidationProblem("The 'rel' attribute for this tag is missing:", 
        				ValidationProblem.MISSING_ATTRIBUTE));       
        	else if (piece.getAttr(ITEMPROP) != null && piece.getAttr(REL) != null)
        		piece.setProblemAttribute(
        				new ValidationProblem("The 'rel' attribute is not allowed in this context:", 
        						ValidationProblem.ATTRIBUTE_NOT_ALLOWED), REL);        	
         }
         else if (META.equals(element))
         {
        	// needs exactly one of name, http-equiv, itemprop or charset, maybe property
        	boolean name = piece.getAttr(NAME) != null;
        	boolean equiv = piece.getAttr(HTTP_EQUIV) != null;
        	boolean charset = piece.getAttr(CHARSET) != null;
        	boolean property = piece.getAttr(PROPERTY) != null;
        	boolean itemprop = piece.getAttr(ITEMPROP) != null;
        	
        	// Reported when none of the five attributes is present, or for any pair among name,
        	// http-equiv, charset and itemprop; property may accompany any of them. For example,
        	// name with property passes, but name with http-equiv fails.
        	if (!name && !equiv && !charset && !itemprop && !property ||
        			(name && equiv) || (name && charset) || (name && itemprop) ||
        			(equiv && charset) || (equiv && itemprop) ||
        			(charset && itemprop))
        	{
        		piece.setProblemElement(ValidationProblem.META_EXACTLY_ONE);
        	}

        	String content = piece.getAttr(CONTENT);
        	
        	// A charset attribute counts towards the one-declaration limit; in XML the first one
        	// must be UTF-8, compared ignoring case.
        	if (charset)
        	{
        		charsetCount++;
            if (charsetCount > 1)
            	piece.setProblemAttribute(ValidationProblem.ONLY_ONE_CHARSET, CHARSET);
            else if (isXml && !"UTF-8".equalsIgnoreCase(piece.getAttr(CHARSET)))
            	piece.setProblemValue(ValidationProblem.UTF8_ONLY, CHARSET);
         }    
        	else
        	{            
        		// An http-equiv content-type whose content contains 'charset', both matched
        		// case-sensitively, also counts as a declaration. So a meta charset followed by
        		// this meta gives a count of 2, and the second is flagged. In XML such a charset
        		// in content is reported every time.
        		if (equiv && CONTENT_TYPE.equals(piece.getAttr(HTTP_EQUIV)) 
        				&& content != null && content.indexOf(CHARSET) != -1)
        		{
        			charsetCount++;
        			if (charsetCount > 1)
        				piece.setProblemValue(ValidationProblem.ONLY_ONE_CHARSET, CONTENT);
           	 if (isXml) piece.setProblemAttribute(ValidationProblem.CHARSET_NOT_ALLOWED, CONTENT);
        		}        		
        	}

        	// content is only valid for name, http-equiv, itemprop and property
        	if (!name && !equiv && !itemprop && !property)
        	{
        		if (content != null) piece.setProblemAttribute(new ValidationProblem("The 'content' attribute is not allowed in this context:", 
        				ValidationProblem.ATTRIBUTE_NOT_ALLOWED), CONTENT);
        	}   
         // content should be non-blank for name, http-equiv, itemprop and property
        	else if (content == null || content.length() == 0)
        	{
        		// content must be non-empty
        		piece.setProblemElement(ValidationProblem.BLANK_CONTENT);
         }
        	// check for valid metadata name   
        	if (name && !metaNames.contains(piece.getAttr(NAME).toLowerCase(Locale.ENGLISH)))
         {
           piece.setProblemValue(ValidationProblem.INVALID_META_NAME, NAME);
         }
        	
        	// content-language won't work
        	if (equiv && CONTENT_LANG.equals(piece.getAttr(HTTP_EQUIV)))
          piece.setProblemValue(ValidationProblem.CONTENT_LANG, HTTP_EQUIV);
        	
        	// if itemprop or property then it can be anywhere but normally
        	//   must be inside <head>, <noscript> or <template>
        	if (!itemprop && !property && !HEAD.equals(parentElement) && !NOSCRIPT.equals(parentElement) &&
        			!TEMPLATE.equals(parentElement))
        	{
        		piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);      		      		
        	}
          
          // a <noscript> parent must itself be inside the head
          if (NOSCRIPT.equals(parentElement) && ValidationTools.getParentItem(parentTag, HEAD) == null)
            piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);                
        }
         else if (STYLE.equals(element))    
         {
        	 // A style with the scoped attribute may appear anywhere; any other style belongs in
        	 // head or noscript, and a noscript parent must itself lie inside head.
        	 Map<String, RealAttribute> attrs = piece.getAttributes();        	 
        	 
        	 // normally can only be used inside <head> or <noscript> (or with scoped 
        	 //   attribute)
        	if ((attrs == null || !attrs.containsKey(SCOPED)) && !HEAD.equals(parentElement) 
        			&& !NOSCRIPT.equals(parentElement))
        	{
        		piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);      		      		
        	}   
          
          // a <noscript> parent must itself be inside the head
          if (NOSCRIPT.equals(parentElement) && ValidationTools.getParentItem(parentTag, HEAD) == null)
            piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);   
          
         }
         else if (A.equals(element) || DEL.equals(element) || INS.equals(element) || MAP.equals(element)
        		 || CANVAS.equals(element) || AUDIO.equals(element) || VIDEO.equals(element)
        		 || NOSCRIPT.equals(element) || OBJECT.equals(element))
         {
        	 // inside a phrasing parent these elements must not contain flow-only children
        	 if (PHRASING_PARENTS.contains(parentElement))
        	 {
                 markChildren(piece, pieces, NOT_PHRASING);      
        	 }
        	 
         	// object also needs type or data; an object with no attributes at all is flagged too.
         	if (OBJECT.equals(element))
         	{
         		Map<String, RealAttribute> attrs = piece.getAttributes();
         		if (attrs == null || (!attrs.containsKey(TYPE) && !attrs.containsKey(DATA)))
         		{
         			piece.setProblem(new ValidationProblem("The 'type' or 'data' attribute for this tag is missing:", 
         					ValidationProblem.MISSING_ATTRIBUTE));      			
         		}
         	}
         }
         else if (LI.equals(element) && piece.getAttr(VALUE) != null && !OL.equals(parentElement))
         {
        	 // value is only allowed when the parent is <ol>
           piece.setProblemAttribute(new ValidationProblem("The 'value' attribute is not valid for this tag in this context:", 
           		ValidationProblem.NO_SUCH_ATTRIBUTE), VALUE);          		 
         }    
         else if (MENU.equals(parentElement))
         {
        	// check if menu is type popup, context or toolbar and restrict contents accordingly
        	String type =  parentTag.getAttr(TYPE);

        	// An li child makes the menu a list: every direct child must then be li, script or
        	// template, and the menu may not be of type popup or context. This check runs once for
        	// each li, and the type problem is recorded on the menu itself.
        	if (LI.equals(element))
        	{
        		diallowAllSiblings(parentTag, pieces, new String[] {LI, SCRIPT, TEMPLATE});
        		
        		if (type != null && (POPUP.equals(type) || CONTEXT.equals(type)))
        		{
        			parentTag.setProblemValue(new ValidationProblem("The 'type' attribute does not have a valid value: ",
        					ValidationProblem.INVALID_ATTR_VALUE), TYPE);
        		}
        	}
        	else if (type != null && (POPUP.equals(type) || CONTEXT.equals(type)))
        	{
        		// A popup or context menu may contain only menuitem, hr, a nested menu, script and
        		// template.
        		if (!MENUITEM.equals(element) && !HR.equals(element) && !MENU.equals(element) 
           			&& !SCRIPT.equals(element) && !TEMPLATE.equals(element))
        		{
        			piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);      		      		
        		}         		
        	}
        	else if (MENUITEM.equals(element))
        	{
        		// In any other menu, a menuitem is flagged; it reaches here only with a type,
        		// because untyped ones were taken by the earlier menuitem branch.
        		piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);      		        		
        	}
         }
         else if (MENUITEM.equals(element))
         {
        	 // without a command attribute none of these attributes are allowed
        	 if (piece.getAttr(COMMAND) == null)
        	 {
        		 // A menuitem reaching this branch has a type and no menu parent, so without a
        		 // command attribute its type is always flagged.
        		 if (piece.getAttr(TYPE) != null) piece.setProblemAttribute(new ValidationProblem("The 'type' attribute is not allowed in this context:", 
        				 ValidationProblem.ATTRIBUTE_NOT_ALLOWED), TYPE);  
        		 
        		 if (piece.getAttr(LABEL) != null) piece.setProblemAttribute(new ValidationProblem("The 'label' attribute is not allowed in this context:", 
        				 ValidationProblem.ATTRIBUTE_NOT_ALLOWED), LABEL);        		 
        		 
        		 if (piece.getAttr(ICON) != null) piece.setProblemAttribute(new ValidationProblem("The 'icon' attribute is not allowed in this context:", 
        				 ValidationProblem.ATTRIBUTE_NOT_ALLOWED), ICON);
        		 
        		 if (piece.getAttr(DISABLED) != null) piece.setProblemAttribute(new ValidationProblem("The 'disabled' attribute is not allowed in this context:", 
        				 ValidationProblem.ATTRIBUTE_NOT_ALLOWED), DISABLED);
        		 
        		 if (piece.getAttr(CHECKED) != null) piece.setProblemAttribute(new ValidationProblem("The 'checked' attribute is not allowed in this context:", 
        				 ValidationProblem.ATTRIBUTE_NOT_ALLOWED), CHECKED);

        		 if (piece.getAttr(RADIOGROUP) != null) piece.setProblemAttribute(new ValidationProblem("The 'radiogroup' attribute is not allowed in this context:", 
        				 ValidationProblem.ATTRIBUTE_NOT_ALLOWED), RADIOGROUP);
        	 }
         }     
         else if (OPTION.equals(element))
         {
        	 // inside a <datalist> only <option> children are allowed
        	 if (DATALIST.equals(parentElement)) diallowAllSiblings(parentTag, pieces, OPTION); 

        	  // HTML 5.1 drops the label requirement; before it, an option needs a label attribute
        	  // or inner text found by ValidationTools.findInnerText.
        	  if (!isHtml51)
        	  {
	        	  // an option needs a label or some inner text (unless html51)
	        	  if (piece.getAttr(LABEL) == null && ValidationTools.findInnerText(piece, pieces).length() == 0)
	        	  {
	        		  piece.setProblem(new ValidationProblem("The 'label' attribute for this tag is missing:", 
	        				  ValidationProblem.MISSING_ATTRIBUTE));        		  
	        	  } 
        	  }
         }      
         else if (TABLE.equals(element))
         {
        	 // can't have two tfoot in a table
        	 onlyOneAllowed(TFOOT, piece, pieces);
         }            
         else if (TBODY.equals(element) && TABLE.equals(parentElement) && 
        	    	 parentTagHasChild(piece, parentTag, pieces, TR))
         {
        	 // A tbody is flagged when its table also has a direct tr child; parentTagHasChild
        	 // leaves out the tbody itself.
        	 piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2); 
         }    
         else if (COL.equals(element) && parentTag.getAttr(SPAN) != null)
         {
        	 // if colgroup has a span, you shouldn't have col informaion
        	 piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2); 
         }
         else if (TEMPLATE.equals(element) && COLGROUP.equals(parentElement)
        		 && parentTag.getAttr(SPAN) != null)
		   {
		     // if colgroup has a span, you shouldn't have col informaion
		     piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
		   }         
         else if (FIGCAPTION.equals(element) && !isHtml51)
         {
        	 // a figcaption must be the first or last child of a figure, so
        	 //  can't be in the middle, and only one figcaption allowed
        	 if (!FIGURE.equals(parentElement))
        	 {
        		 // Outside a figure, a figcaption is flagged outright.
        		 piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2); 
        	 }
        	 else
        	 {
        		 // work out the number of children of parent
    			 int startIndex = pieces.indexOf(parentTag) + 1;
    			 // Children are counted between the figure's start tag and its matching end tag.
    			 int endIndex = pieces.indexOf(parentTag.getMatchingTag());

    			 int childrenCount = 0;
        	     int figCount = 0; 
        	     int index = 0;
        	     
        	     // index records the 1-based position of this figcaption among the figure's direct
        	     // children. For example, img, figcaption, p gives childrenCount 3 and index 2, so
        	     // the figcaption sits in the middle and is flagged; in first place (1) or last
        	     // place (3) it passes.
        	     for (int i = startIndex; i < endIndex; i++)
        	     {
        	    	 Piece t = pieces.get(i);
        	    	 
        	    	 if (!t.isEndTag() && t.getParent() == parentTag)
        	    	 {
        	    		 childrenCount++;
        	    		 String stripped = t.getStrippedElement();
        	    		 if (stripped != null && FIGCAPTION.equals(stripped))
        	    		 {
        	    			 figCount++;
        	    			 if (t == piece) index = childrenCount;
        	    		 }
        	    	 }
        	     }
        	     
        	     if (index > 1 && index < childrenCount)
        	     {
       	    		 piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);         	    	  
        	     }
        	     
        	     // Each figcaption in the figure runs this same scan, so when there are two or
        	     // more, every one of them is flagged.
        	     if (figCount > 1)
        	     {
        		     piece.setProblemElement(ValidationProblem.ONLY_ONE_ALLOWED); 
        	     }
        	 }
         } 
         else if (LABEL.equals(element))
         {
        	// we should really have either a 'for' with a targetted element or only one control item
          String id = piece.getAttr(FOR);
          int controlCount = 0;
        	 
          Piece matchingControl = null;
          
        	// A for attribute is resolved against ids. A control found this way counts as one, and
        	// it is left out of the inner scan so it isn't counted twice.
        	if (id != null) 
        	{
        		matchingControl = ValidationTools.findMatchingItem(id, piece, FOR, element, ids, 
          		  ValidationProblem.NO_MATCHING_CONTROL);
           
           if (matchingControl != null) controlCount = 1;
        	}
          
        	if (piece.hasMatchingTag())
        	{
        		// check number of controls is 0 or 1
        		int startIndex = pieces.indexOf(piece) + 1;
        		int endIndex = pieces.indexOf(piece.getMatchingTag());
        		
        		// Counts form controls between the label's tags at any depth; an input counts
        		// unless its type is 'hidden', compared ignoring case. For example, for pointing
        		// at an inner input plus a nested select gives 2, which is TOO_MANY_CONTROLS.
        		for (int i = startIndex; i < endIndex; i++)
        		{
        			Piece t = pieces.get(i);
        			if (!t.isEndTag() && t != matchingControl)
        			{
        				String innerElement = t.getStrippedElement();

        				if (innerElement != null)
        				{
        					if      (innerElement.equals(BUTTON) || innerElement.equals(SELECT) ||
        							innerElement.equals(TEXTAREA) || innerElement.equals(METER) ||
        							innerElement.equals(OUTPUT) || innerElement.equals(PROGRESS) ||
        							innerElement.equals(KEYGEN))
		                {
		                   	controlCount++;
		                }
		             	else if (innerElement.equals(INPUT))
		             	{
		             		String type = t.getAttr(TYPE);
		             		if (type == null || !HIDDEN.equalsIgnoreCase(type)) controlCount++;
		             	}
        				}
        			}
        		}
        		
        		if (controlCount > 1) piece.setProblem(ValidationProblem.TOO_MANY_CONTROLS);        		
        	}       	
        }       
        else if (SUMMARY.equals(element) && piece.hasMatchingTag())
        {
        	int startIndex = pieces.indexOf(piece) + 1;
			int endIndex = pieces.indexOf(piece.getMatchingTag());
			
			// if the first child is a heading, no other children are allowed
			boolean foundHeading = false;
			// The first heading found is kept; every other direct child, before or after it, is
			// collected. The collected children are flagged only if a heading exists. For example,
			// span, h2, em flags span and em, while a summary with no heading flags nothing.
			List<Piece> badChildren = new ArrayList<Piece>();
			
    		for (int i = startIndex; i < endIndex; i++)
    		{
    			Piece t = pieces.get(i);
    			if (!t.isEndTag() && t.getParent() == piece)
    			{
    				if (!foundHeading)
    				{
    					String stripped = t.getStrippedElement();
        			if (stripped != null && HEADING.contains(stripped))
        			{
        				foundHeading = true;
        			}
        			else
        			{
        				badChildren.add(t);
        			}
    				}
    				else 
    				{
    					badChildren.add(t);
    				}
        		}
    		}
    		
    		if (foundHeading)
    		{
    			for (Piece badChild : badChildren) 
    			{
    				badChild.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
    			}
    		}
        }

         //if parent is a link or a button then the following are not allowed
         if (A.equals(parentElement) || BUTTON.equals(parentElement))
        {
        	// Inside an a or a button these are refused: audio or video with controls, img or
        	// object with usemap, an input unless its type is exactly 'hidden', and a menu of type
        	// toolbar.
        	Map<String, RealAttribute> attrs = piece.getAttributes();
        	
        	if ((AUDIO.equals(element) || VIDEO.equals(element)) && attrs != null && attrs.containsKey(CONTROLS))
			{
				piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
			}
        	else if ((IMG.equals(element) || OBJECT.equals(element)) && piece.getAttr(USEMAP) != null)
			{
				piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);        		
			}
        	else
        	{
        		String type = piece.getAttr(TYPE);
        		
        		if (INPUT.equals(element) && (type == null || !HIDDEN.equals(type)))
        		{
         		piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
        		}
        		else if (MENU.equals(element) && type != null && TOOLBAR.equals(type))
        		{
              piece.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);        			
        		}
        	}
        }     
      }
      else
      {
      	// Outside HTML5, a table with thead or tfoot and direct tr rows but no tbody gets the
      	// missing-tbody problem on its end tag. getMatchingTag is non-null here, because
      	// parentTagHasChild returns true only when the table has a matching tag.
      	if (TABLE.equals(element) 
      		      	&& (parentTagHasChild(piece, piece, pieces, THEAD) || parentTagHasChild(piece, piece, pieces, TFOOT)) 
      		      	&& parentTagHasChild(piece, piece, pieces, TR) 
      		      	&& !parentTagHasChild(piece, piece, pieces, TBODY))
      		    	{
      		    		piece.getMatchingTag().setProblem(new ValidationProblem("One or more of the following tags are missing from within the enclosing tag: &lt;tbody&gt;", 
      		            ValidationProblem.MISSING_ELEMENT));      		       		
      		    	}
      	else if ((DEL.equals(element) || INS.equals(element)) && INLINE_PARENTS.contains(parentElement))
      	{
            // markChildren inspects direct children only, so block elements nested deeper inside
            // the del or ins are not reported here.
            markChildren(piece, pieces, BLOCK);      		
      	}
      }
   }
   
   /** 
    * Checks that the specified child only appears once in the given tag.  Problems 
    *   are recorded on all of them if there is more than one, and it returns true if 
    *   at least one of the given children exists
    */
   private boolean onlyOneAllowed(String element, Piece piece, List<Piece> pieces)
   {
      List<Piece> matchingChildren = new ArrayList<Piece>();

      // Without a matching end tag no children can be found, so nothing is flagged and the result
      // is false.
      if (piece.hasMatchingTag())
      {
      	// go through all items between this piece and its corresponding end tag
			int startIndex = pieces.indexOf(piece) + 1;
			int endIndex = pieces.indexOf(piece.getMatchingTag());
			
			// go through children at same lavel and check for disallowed elements
    		for (int i = startIndex; i < endIndex; i++)
    		{
    			Piece t = pieces.get(i);
    			// Only direct children count, judged by getParent identity; end tags are skipped,
    			// so each child is counted once.
    			if (!t.isEndTag() && t.getParent() == piece)
    			{  			
         		String e = t.getStrippedElement();
         		if (e != null && element.equals(e)) matchingChildren.add(t);
    			}
    		}      	 
    		
        	if (matchingChildren.size() > 1)
        	{
        		for (Piece t : matchingChildren)
        		{
        			t.setProblemElement(ValidationProblem.ONLY_ONE_ALLOWED);
        		}
        	}
      }      
      return matchingChildren.size() != 0;
   }      
   
   /** 
    * Checks that only elements of the specified type appear at the same level in the given tag
    *   problems are recorded on the items if they're invalid
    * Only the given element should be used or nothing
    */
   private void diallowAllSiblings(Piece parentTag, List<Piece> pieces, String childElement)
   {
      String tagElement = parentTag.getStrippedElement();
      if (tagElement == null) return;
    	  
      if (parentTag.hasMatchingTag())
      {
      	// go through all items between this piece and its corresponding end tag
			int startIndex = pieces.indexOf(parentTag) + 1;
			int endIndex = pieces.indexOf(parentTag.getMatchingTag());
			
			// go through children at same lavel and check for disallowed elements
    		for (int i = startIndex; i < endIndex; i++)
    		{
    			Piece t = pieces.get(i);
    			// A direct child with no element name is flagged as well, so the parent may
    			// contain nothing but the named element.
    			if (!t.isEndTag() && t.getParent() == parentTag)
    			{  			
         		String element = t.getStrippedElement();
         		if (element == null || !element.equals(childElement)) 
         			t.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
    			}
    		}
      }
   }         
   
   /** 
    * Checks that only elements of the specified types appear at the same level in the given tag
    *   problems are recorded on the items if they're invalid
    * Only the given elements should be used or nothing
    */
   private void diallowAllSiblings(Piece parentTag, List<Piece> pieces, String[] childElements)
   {
      String tagElement = parentTag.getStrippedElement();
      if (tagElement == null) return;
    	  
      if (parentTag.hasMatchingTag())
      {
      	// go through all items between this piece and its corresponding end tag
			int startIndex = pieces.indexOf(parentTag) + 1;
			int endIndex = pieces.indexOf(parentTag.getMatchingTag());
			
			// go through children at same lavel and check for disallowed elements
    		for (int i = startIndex; i < endIndex; i++)
    		{
    			Piece t = pieces.get(i);
    			if (!t.isEndTag() && t.getParent() == parentTag)
    			{  			
         		String element = t.getStrippedElement();
         		// As in the single-name version, a child with no element name is always flagged.
         		if (element == null) 
         			t.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
         		else
         		{
               boolean foundOne = false;
                                  
         			for (String childElement : childElements)
         			{
         				if (element.equals(childElement)) foundOne = true;
         			}
         			
         			if (!foundOne) t.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
         		}
    			}
    		}
      }
   }         
   
   /**
    * Returns true as soon as a direct child of parentTag, other than tag, has the given element
    * name. Returns false when parentTag has no element name or no matching end tag. Callers pass
    * the piece being checked as tag so it can't match itself, or pass the table as both arguments
    * when asking about the table's own children.
    */
   private boolean parentTagHasChild(Piece tag, Piece parentTag, List<Piece> pieces, String childElement)
   {
	  String tagElement = parentTag.getStrippedElement();
	  if (tagElement == null) return false;
		  
      if (parentTag.hasMatchingTag())
      {
      	// go through all items between this piece and its corresponding end tag
			int startIndex = pieces.indexOf(parentTag) + 1;
			int endIndex = pieces.indexOf(parentTag.getMatchingTag());

    		for (int i = startIndex; i < endIndex; i++)
    		{
    			Piece t = pieces.get(i);
    			if (!t.isEndTag() && t != tag && t.getParent() == parentTag)
    			{
            String element = t.getStrippedElement();
            if (element != null && element.equals(childElement)) return true;
    			}
    		}
      }
      
      return false;
   }
   
   /**
    * Flags the direct children of piece whose names are in disallowedElements.
    */
   private void markChildren(Piece piece, List<Piece> pieces, List<String> disallowedElements)
   {
	  String tagElement = piece.getStrippedElement();
	  if (tagElement == null) return;
		  
      // An element without a matching end tag has no children to inspect, so nothing is flagged.
      if (piece.hasMatchingTag())
      {
      	// go through all items between this piece and its corresponding end tag
			int startIndex = pieces.indexOf(piece) + 1;
			int endIndex = pieces.indexOf(piece.getMatchingTag());

    		for (int i = startIndex; i < endIndex; i++)
    		{
    			Piece t = pieces.get(i);
    			if (!t.isEndTag() && t.getParent() == piece)
    			{
            String element = t.getStrippedElement();
            if (element != null && disallowedElements.contains(element))
            {
        	    t.setProblemElement(ValidationProblem.INCORRECT_ELEMENT2);
            }
    			}
    		}
      }
   }   
   
   /**
    * Walks from the parent up through every ancestor and returns INCORRECT_ELEMENT2 at the first
    * validator that excludes the element, or null if none does; ancestors without a validator are
    * passed over.
    */
   private ValidationProblem checkExclusions(String element, Piece parentPiece)
   {
      ValidationProblem message = null;
      
   	do
      {
         TagValidator validator = parentPiece.getValidator();

         if (validator != null && validator.excludes(element))
         {
            message = ValidationProblem.INCORRECT_ELEMENT2;
            
            break;
         }

         parentPiece = parentPiece.getParent();
      }
      while (parentPiece != null);  
      
      return message;
   }  
   
   /**
    * Decides whether a content-model problem can be cleared by an inclusion. A null message, or
    * one with a short message, is returned unchanged. Otherwise, if no ancestor excludes the
    * element and either the parent's validator specially includes it or any ancestor's validator
    * includes it, null is returned and the problem is dropped. In every other case the message is
    * replaced by the parent validator's allowedTags result, or by null when the parent has no
    * validator.
    */
   private ValidationProblem checkInclusions(ValidationProblem message, String element, Piece parentTag)
   {
      if (message == null || message.getShortMessage() != null) return message;

      boolean excluded = false;
   	  Piece parentPiece = parentTag;
   	  TagValidator parentValidator;
   	  
   	  do
      {
         TagValidator validator = parentPiece.getValidator();

         if (validator != null && validator.excludes(element))
         {
            excluded = true;
            
            break;
          }

          parentPiece = parentPiece.getParent();
      }
      while (parentPiece != null);
      
      boolean included = false;
      parentPiece = parentTag;
      parentValidator = parentTag.getValidator();
      
      // An exclusion anywhere above overrides every inclusion, because included then stays false.
      if (!excluded) 
      {
      	if(parentValidator != null && parentValidator.specialIncludes(element))
      	{
      		included = true;
			}
			else 
			{
				do
	         {
	            TagValidator validator = parentPiece.getValidator();

	            if (validator != null && validator.includes(element))
	            {
	               included = true;
	               
	               break;
	             }

	             parentPiece = parentPiece.getParent();
	         }
	         while (parentPiece != null);      
			}	                 
      }
      
      if (!included)
      {
   		// The incoming message is not kept; the replacement comes from allowedTags on the parent's
   		// validator.
   		if (parentValidator != null) message = parentValidator.allowedTags();
   		else message = null;
      } 
      else message = null;
      
      return message;
   }

   /**
    * Checks one start tag's attributes against the element's Attribute definition attr. With no
    * attributes, only missing required ones are reported; with no definition, every real attribute
    * is unknown. Otherwise each attribute is checked for case, name characters, existence and
    * value, required ones are checked, and an HTML5 input without type is checked as a text input.
    * The xmlns rule for html and the quoting rule apply in all three cases for XML.
    */
   private void checkAttributes(Piece piece,  List<Piece> pieces, Attribute attr)
   {
      String attrName;
      RealAttribute realAttr;
      Map<String, RealAttribute> attributes = piece.getAttributes();

      String element = piece.getStrippedElement();

      if (attributes == null)
      {
         // if attributes is null, check for required attributes
         if (attr == null) return;	   

         Iterator<String> iter = attr.getRequiredIterator();
         while (iter.hasNext())
         {
            attrName = iter.next();

            piece.setProblem(new ValidationProblem("The '" + attrName + "' attribute for this tag is missing:",
                    ValidationProblem.MISSING_ATTRIBUTE));
         }
      }
      else if (attr == null)
      {
         // if we have no list for this tag and none is allowed, any attributes
         // found are invalid
         for (String name : attributes.keySet())
         {
            // Empty and 'NO_NAME' entries are not real attributes, so they are never reported as
            // unknown.
            if (name != null && !name.equals("") && !name.startsWith("NO_NAME"))
            	piece.setProblemAttribute(new ValidationProblem("The '" + name + "' attribute is not valid for this tag in this context:",  
              		ValidationProblem.NO_SUCH_ATTRIBUTE), name);
         }
      }
      else
      {
      // go through all attributes and check them all
      for (String name : attributes.keySet())
      {
         if (name.length() == 0) continue;
             
         realAttr = attributes.get(name);
             
         String attrValue = realAttr.getValue();
         String context = null;
         // For coords, the shape attribute's value is passed to checkValue as context.
         if (COORDS.equals(name))
         {
            RealAttribute ra = attributes.get(SHAPE);
            if (ra != null) context = ra.getValue();
         }
         
         String origName = piece.getOrigAttrName(name, true);
         	
       	// for xml, it should be the same case as well
         if (isXml && origName!=null && !name.startsWith("NO_NAME"))
         {
         	// xsi:schemaLocation on the html tag may differ in case
         	if (!name.equals(origName) && 
         			!(HTML.equals(element) && origName.equals(SCHEMA_LOCATION))) 
         	{ 
           		piece.setProblemAttribute(ValidationProblem.WRONG_CASE_ATTRIBUTE, name);
         	}
         }     
         
       	// for html, the name must match regardless of case
         origName = piece.getOrigAttrName(name, false);
         // In HTML, a written name that differs from the stored name by more than case is reported
         // as unknown, and the message uses the original spelling.
         if (!isXml && origName!=null && !name.startsWith("NO_NAME"))
         { 
         	if (!name.equalsIgnoreCase(origName))
         	{
         		piece.setProblemAttribute(
     					new ValidationProblem("The '" + origName + "' attribute is not valid for this tag " +
					         		"in this context:", ValidationProblem.NO_SUCH_ATTRIBUTE), name);
         	}
         }     
         
         // For HTML5 embed and data attribute names other than xmlns: prefixes, a colon is
         // reported at its 1-based position; with no colon, validID gives -1 or the position of a
         // bad character. For example, 'data-a:b' has its colon at index 6, so position 7 is
         // reported.
         if (isHtml5 && attr.isEmbedOrDataAttribute(name) && !(name.startsWith(XMLNS + ":")))
         {
         	int index = name.indexOf(':') + 1;
         	if (index == 0) index = Attribute.validID(name, isXml);
         	if (index != -1) piece.setProblemAttribute(
     					new ValidationProblem("The '" + name + "' attribute name has an invalid character at position: " 
     					                         + index, ValidationProblem.INVALID_ATTR_NAME), name);
         }         
             
         // In XML, xsi:schemaLocation on html is accepted even though attr doesn't list it.
         // origName here comes from the case-insensitive lookup above.
         if (!attr.exists(name) && !name.startsWith("NO_NAME") 
    		   && !(isXml && "html".equals(element) && origName.equals(SCHEMA_LOCATION)))
         {
            // if the attribute isn't in the Attributes list for this tag and
            // it's not an artificial missing attribute (denoted by 'NO_NAME')
            // then report an unknown attribute
        	piece.setProblemAttribute(
  					new ValidationProblem("The '" + name + "' attribute is not valid for this tag " +
				         		"in this context:", ValidationProblem.NO_SUCH_ATTRIBUTE), name);
         }
         else
         {
            if (isXml)
            {
               if (attrValue.equals("NO_VAL"))
               {
                  // if it exists a valid attribute but has no value
                  // report an error as for XML all attributes need a value (an attribute
                  // with no value is marked with NO_VAL)
                  // also we already know the attribute is valid so we don't bother
                  // checking for case either
                  piece.setProblemAttribute(
        					new ValidationProblem("The '" + name + "' attribute's value is missing:",
                          ValidationProblem.MISSING_ATTR_VALUE), name);
               }
               else
               {
                  // we have attribute values, check them
                  // please note that the 'lang' attribute is in all html5 and xhtml5 docs
                  // so in the commonAttributeChecks() method we check xml:lang and error if
                  // an HTML doc when they're different
                  if (!HTML.equals(element) || (docType.indexOf(XHTML_11) == -1 
	       	       		&& docType.indexOf(BASIC_11) == -1 && docType.indexOf(RDF) == -1))
                  { 
                	  // For every element except html in XHTML 1.1, Basic 1.1 or RDFa doctypes,
                	  // the value goes straight to commonAttributeChecks.
                	  commonAttributeChecks(name, attrValue, element, piece, pieces, attr, context);
                	  continue;
                  }    
                  
                  // otherwise this is an xhtml document and we want to check additional
                  // xhtml tests                  
                  if (name.equals(XMLNS + ":xsi"))
                  {
                     // Only on html in those doctypes: xmlns:xsi must be the XML Schema instance
                     // namespace and version must name the doctype in use. These two attributes
                     // skip commonAttributeChecks.
                     if (!attrValue.equals(XMLSCHEMA))
                     {
                        piece.setProblemValue(new ValidationProblem("The '" + name +
                        		"' attribute does not have a valid value: " + IT_MUST_BE_XML_SCHEMA,
                              ValidationProblem.INVALID_ATTR_VALUE), name);
                     }
                  }
                  else if (name.equals(VERSION))
                  {
                  	if (docType.indexOf(XHTML_11) != -1 && !attrValue.equals(XHTML11))
                  	{
                  		piece.setProblemValue(new ValidationProblem("The '" + name +
                  				"' attribute does not have a valid value: " + IT_MUST_BE_XHTML11,
                  				ValidationProblem.INVALID_ATTR_VALUE), name);                  		
                  	}
                  	else if (docType.indexOf(BASIC_11) != -1 && !attrValue.equals(XHTML_BASIC11))
                  	{
                  		piece.setProblemValue(new ValidationProblem("The '" + name +
                  				"' attribute does not have a valid value: " + IT_MUST_BE_BASIC11,
                  				ValidationProblem.INVALID_ATTR_VALUE), name);                  		
                  	}
                  	
                  	// RDFa is tested apart from the 1.1 cases, so an RDFa doctype accepts either
                  	// the 1.0 or the 1.1 version string.
                  	if (docType.indexOf(RDF) != -1 && !attrValue.equals(RDFA1) 
                  		   	&& !attrValue.equals(RDFA11))
             	    {
                  		piece.setProblemValue(new ValidationProblem("The '" + name +
                  				"' attribute does not have a valid value: " + IT_MUST_BE_RDFA,
                  				ValidationProblem.INVALID_ATTR_VALUE), name);                  		
             	    }
                  }
                  else commonAttributeChecks(name, attrValue, element, piece, pieces, attr, context);
               }
            }
            else
            {
               // Outside XML, a valueless attribute is reported as invalid unless it is boolean,
               // an embed or data attribute, border under an HTML 4.0 doctype, or an HTML5
               // attribute that may be empty.
               if (attrValue.equals("NO_VAL"))
               {
                  // if it's a boolean attribute, or an embed/data attribute it's ok
                  // but if the attribute BORDER was on an HTML 4.0 Strict DOCTYPE
                  // then don't flag it (this is in error in the DTD)
                  if (!attr.isBoolean(name) && !attr.isEmbedOrDataAttribute(name) && 
                        (!BORDER.equals(name) || docType.indexOf(HTML_40) == -1)
                        && (!isHtml5 || !attr.allowsEmpty(name)))
                  {
                     piece.setProblemValue(new ValidationProblem("The '" + name + 
                        "' attribute does not have a valid value: ", 
                        ValidationProblem.INVALID_ATTR_VALUE), name);
                  }
               }
               else if (attr.isBoolean(name) && !isHtml5)
               {
                  // only mark it as an error if it's not html5
                  piece.setProblemValue(new ValidationProblem("The '" + name + "' attribute has a boolean value, and" +
                       " this may be ignored or cause errors in older browsers/robots:",
                              ValidationProblem.XML_ATTRIBUTE), name);
               }
               else commonAttributeChecks(name, attrValue, element, piece, pieces, attr, context);
            }
         }
      }

      // check if any required attributes (listed in attr file) are missing
      Iterator<String> iter = attr.getRequiredIterator();
      // Required attributes are checked after the loop, so a required attribute that is present
      // but has no value is reported for its value, not as missing.
      while (iter.hasNext())
      {
         attrName = iter.next();

         if (!attributes.containsKey(attrName))
         {
            piece.setProblem(new ValidationProblem("The '" + attrName + "' attribute for this tag is missing:",
                 ValidationProblem.MISSING_ATTRIBUTE));
           }
      }
      
      // An HTML5 input with no type is checked as type text; for example, min on such an input is
      // refused.
      if (isHtml5 && INPUT.equals(element) && !attributes.containsKey(TYPE)) checkInputTypes(TEXT, attributes, piece);
      }

      attrName = XMLNS;
      // For XML, html needs xmlns even when the tag had no attributes or its definition was null.
      if (isXml && HTML.equals(element) && (attributes == null || !attributes.containsKey(attrName))) 
         piece.setProblem(new ValidationProblem("The '" + attrName + "' attribute for this tag is missing:", 
              ValidationProblem.MISSING_ATTRIBUTE)); 

      if (isXml)
      {           
         // In XML every value must be quoted; this test covers the piece as a whole.
         if (!piece.isValuesInQuotes()) piece.setProblem(ValidationProblem.MISSING_QUOTES);
      }
   }
     
   /**
    * Checks one attribute value and any rule tied to that attribute. checkValue runs first, and
    * when it returns a message the value is reported and no other branch runs, because the rest is
    * a single else-if chain keyed mainly by attribute name. The later branches resolve references
    * through ids or names, compare charsets and languages, and apply rules for HTML5 only.
    */
   private void commonAttributeChecks(String attrName, String attrValue, String element, 
   	  Piece piece, List<Piece> pieces, Attribute attr, String context)
   {
   	String resultVal = attr.checkValue(attrName, attrValue, isXml, isHtml5, encoder, context);

   	if (resultVal != null)
   	{
   		// if the value's not valid then report it
   		piece.setProblemValue(new ValidationProblem("The '" + attrName + "' attribute does not have a valid value: " 
   				+ resultVal, ValidationProblem.INVALID_ATTR_VALUE), attrName);
   	} 

   	// validate the encoding:
   	else if (CONTENT.equals(attrName))
   	{
   		// Only content on a meta whose http-equiv is content-type, matched ignoring case, is
   		// checked as a MIME type with a charset.
   		String httpEquiv = piece.getAttr(HTTP_EQUIV);
   		if (httpEquiv != null && CONTENT_TYPE.equalsIgnoreCase(httpEquiv))
   					checkContentType(piece, attrValue, false);
   	}  
   	else if (ID.equals(attrName))
   	{
   		checkIdAndName(attrValue, piece, element);
   	}
   	else if (XML_LANG.equals(attrName))
   	{
   		// xml:lang must equal lang, ignoring case; in HTML5 that is not XML, xml:lang without lang
   		// is flagged.
   		String lang = piece.getAttr(LANG);
   		if (lang != null)
   		{
   			if (!lang.equalsIgnoreCase(attrValue))
   				piece.setProblemValue(ValidationProblem.DIFFERENT_LANGS, XML_LANG);
   		}
   		else if (isHtml5 && !isXml)
   		{
   			piece.setProblemValue(ValidationProblem.MISSING_LANG, XML_LANG);
   		}
   	}
   	else if (intrinsicEvents.contains(attrName))
   	{
   		// Before HTML5, an event handler needs a default scripting language declared by an HTTP
   		// header or by an earlier meta content-script-type.
   		if (!reader.isScriptLanguageHeader() && !scriptMetaTag && !isHtml5)
   			piece.setProblemAttribute(ValidationProblem.DEFAULT_SCRIPTING_LANGUAGE, attrName);
   	}
   	else if (STYLE.equals(attrName))
   	{
   		if (!reader.isStyleLanguageHeader() && !styleMetaTag && !isHtml5)
   			piece.setProblemAttribute(ValidationProblem.DEFAULT_STYLE_LANGUAGE, attrName);
   	}   
   	else if (FOR.equals(attrName) && OUTPUT.equals(element))
   	{   	
   		// for on output holds a whitespace-separated list of ids; each token is resolved on its
   		// own, so 'a b' makes two lookups and can produce up to two problems.
   		StringTokenizer st = new StringTokenizer(attrValue);    		 		
   		while (st.hasMoreTokens())
   		{    			
   			ValidationTools.findMatchingItem(st.nextToken(), piece, FOR, element, ids, ValidationProblem.NO_MATCHING_ID);
   		}    	 
   	}
   	else if (REFID.equals(attrName) && ITEMREF.equals(element))
   	{
   		ValidationTools.findMatchingItem(attrValue, piece, REFID, element, ids, 
   				ValidationProblem.NO_MATCHING_REFID);   			
   	} 
   	else if (LIST.equals(attrName) && INPUT.equals(element))
   	{
   		ValidationTools.findMatchingItem(attrValue, piece, LIST, element, ids, 
   				ValidationProblem.NO_MATCHING_DATALIST);   			
   	} 
   	else if (USEMAP.equals(attrName) && (docType.indexOf(XHTML_11) != -1 || docType.indexOf(RDF) != -1))
   	{
   		// In XHTML 1.1 and RDFa doctypes usemap is resolved as an id; elsewhere, in HTML5, it is a
   		// '#name' fragment handled further down.
   		ValidationTools.findMatchingItem(attrValue, piece, USEMAP, element, ids, 
   				ValidationProblem.NO_MATCHING_MAP);   			
   	} 
   	else if (CONTEXTMENU.equals(attrName))
   	{   	
   		ValidationTools.findMatchingItem(attrValue, piece, CONTEXTMENU, element, ids,   			
   				    ValidationProblem.NO_MATCHING_MENU);    	 
   	}     
   	else if (MENU.equals(attrName))
   	{   	
   		ValidationTools.findMatchingItem(attrValue, piece, MENU, element, ids,     			
  			    ValidationProblem.NO_MATCHING_MENU2); 
   	}     
   	else if (HEADERS.equals(attrName))
   	{  	
   		// headers is resolved token by token in the same way as output's for attribute.
   		StringTokenizer st = new StringTokenizer(attrValue);    		
   		while (st.hasMoreTokens())
   		{    			
   			ValidationTools.findMatchingItem(st.nextToken(), piece, HEADERS, element, ids, ValidationProblem.NO_MATCHING_CELL);
   		}    	
   	}
   	else if (FORM.equals(attrName))
   	{
   		if (isHtml5)
   		{
   			// HTML5 resolves form against ids; older documents resolve it against names.
   			ValidationTools.findMatchingItem(attrValue, piece, FORM, element, ids, ValidationProblem.NO_MATCHING_FORM); 
   		}
   		else
   		{
   			ValidationTools.findMatchingItem(attrValue, piece, FORM, element, names, ValidationProblem.NO_MATCHING_FORM); 
   		}
   	} 
   	else if (ROLE.equals(attrName))
   	{
   		// role and aria- attributes are delegated to AriaValidation.
   		AriaValidation.validateRoles(attrValue, element, piece, pieces);
   	}     
   	else if (attrName.startsWith(ARIA))
   	{
   		AriaValidation.validateAria(attrName, element, piece);
   	} 	
   	else if (isHtml5)
   	{
   		// The rules below apply only to HTML5 attributes no earlier branch matched; attrs is
   		// non-null here because checkAttributes only calls this method for attributes taken from
   		// that map.
   		Map<String, RealAttribute> attrs = piece.getAttributes();
   		
   		if (BORDER.equals(attrName) && IMG.equals(element))
   		{
   			piece.setProblemAttribute(ValidationProblem.IMG_BORDER, BORDER);
   		}
         else if (GENERATOR.equals(attrName) && IMG.equals(element) && attrs.containsKey(ALT))
         {
            // This img attribute is refused whenever alt is also present.
            piece.setProblemAttribute(new ValidationProblem("The '" + attrName + "' attribute is not allowed in this context:", 
                  ValidationProblem.ATTRIBUTE_NOT_ALLOWED), attrName);          
         }
		   else if (NAME.equals(attrName) && A.equals(element))
		   {
		     piece.setProblemAttribute(ValidationProblem.A_NAME, NAME);
		   }  		   
		   else if ((TARGET.equals(attrName) || REL.equals(attrName) || MEDIA.equals(attrName) 
		      		|| HREFLANG.equals(attrName)) && A.equals(element) && !attrs.containsKey(HREF))
		   {
		     // On an a without href, these link attributes are refused; the area rule below has
		     // its own list, which includes download, type and alt.
		     piece.setProblemAttribute(new ValidationProblem("The '" + attrName + "' attribute is not allowed in this context:", 
		           ValidationProblem.ATTRIBUTE_NOT_ALLOWED), attrName);
		   } 
		   else if ((TARGET.equals(attrName) || REL.equals(attrName) || DOWNLOAD.equals(attrName) 
		      		|| HREFLANG.equals(attrName) || TYPE.equals(attrName) || ALT.equals(attrName)) 
		      && AREA.equals(element) && !attrs.containsKey(HREF))
		   {
		     piece.setProblemAttribute(new ValidationProblem("The '" + attrName + "' attribute is not allowed in this context:", 
		           ValidationProblem.ATTRIBUTE_NOT_ALLOWED), attrName);
		   } 
           else if (SUMMARY.equals(attrName) && TABLE.equals(element))
           {
             piece.setProblemAttribute(ValidationProblem.TABLE_SUMMARY, SUMMARY);
           } 
           else if (LANGUAGE.equals(attrName) && SCRIPT.equals(element))
           {
        	 // language on script is always reported, and a type beside it must then be exactly
        	 // text/javascript.
        	 piece.setProblemAttribute(ValidationProblem.SCRIPT_LANGUAGE, LANGUAGE);
             if (attrs.containsKey(TYPE)) 
             {
            	 String type = piece.getAttr(TYPE);
            	 if (type == null || !TEXT_JAVASCRIPT.equals(type)) 
            		 piece.setProblemAttribute(ValidationProblem.SCRIPT_TYPE, TYPE);
             }
           }           
           else if (USEMAP.equals(attrName) && attrValue.length() > 1 && attrValue.charAt(0) == '#') 
           {
         	  // A usemap of '#x' is looked up as the name 'x'; a bare '#', or a value without a
         	  // leading '#', is not looked up here.
         	  ValidationTools.findMatchingItem(attrValue.substring(1), piece, USEMAP, element, names, 
         		  ValidationProblem.NO_MATCHING_MAP);
           }   		
           else if (ITEMTYPE.equals(attrName) && !attrs.containsKey(ITEMSCOPE))
           {
             piece.setProblem(new ValidationProblem("The 'itemscope' attribute for this tag is missing:", 
                 ValidationProblem.MISSING_ATTRIBUTE));
             
           }
   		   else if (TYPE.equals(attrName))
   		   {
   		   	// type on an a needs href; on menuitem, its value decides whether radiogroup (radio
   		   	// only) and checked (radio or checkbox) are allowed.
   		   	if (A.equals(element) && !attrs.containsKey(HREF))
   		   	{
   		   		piece.setProblemAttribute(new ValidationProblem("The '" + attrName + "' attribute is not allowed in this context:", 
   		   				ValidationProblem.ATTRIBUTE_NOT_ALLOWED), TYPE); 
   		   	}
   		   	else if (MENUITEM.equals(element)) 
   		   	{
   		   		if (!RADIO.equals(attrValue) && attrs.containsKey(RADIOGROUP)) 
   		   			piece.setProblemAttribute(new ValidationProblem("The '" + RADIOGROUP + "' attribute is not allowed in this context:", 
   		   					ValidationProblem.ATTRIBUTE_NOT_ALLOWED), RADIOGROUP); 
   		   		
   		   		if (!RADIO.equals(attrValue) && !CHECKBOX.equals(attrValue) && attrs.containsKey(CHECKED)) 
   		   			piece.setProblemAttribute(new ValidationProblem("The '" + CHECKED + "' attribute is not allowed in this context:", 
   		   					ValidationProblem.ATTRIBUTE_NOT_ALLOWED), CHECKED); 
   		   	}
   		   	else if (BUTTON.equals(element))
   		   	{
   		   		// A reset or button type refuses every form override attribute; type menu requires
   		   		// a menu attribute.
   		   		if (RESET.equals(attrValue) || BUTTON.equals(attrValue))
   		   		{
   		   			for (String formAttr : FORM_ATTRS)
   		   			{
   		   				if (attrs.containsKey(formAttr)) piece.setProblemAttribute(new ValidationProblem("The '" + formAttr + "' attribute is not allowed in this context:", 
   		   						ValidationProblem.ATTRIBUTE_NOT_ALLOWED), formAttr); 
   		   			}
   		   		}    
   		   		else if (MENU.equals(attrValue))
   		   		{
             	    if (!attrs.containsKey(MENU)) piece.setProblem(new ValidationProblem("The 'menu' attribute for this tag is missing:", 
                          ValidationProblem.MISSING_ATTRIBUTE));
   		   		}
             }
   		   	else if (INPUT.equals(element))
   		   	{
   		   		// For input, the type-specific attribute table is applied first, then value is
   		   		// checked against the type: not allowed on a hidden _charset_ field, an absolute
   		   		// URL for url, and a float for number.
   		   		checkInputTypes(attrValue, attrs, piece);
   		   			
   		   		if (attrs.containsKey("value"))
	   		   	{
   		   			if (HIDDEN.equals(attrValue) && attrs.containsKey(NAME) && CHARSET_MIDDLE.equals(piece.getAttr(NAME)))
   		   			{
     		   	       piece.setProblemAttribute(new ValidationProblem("The 'value' attribute is not allowed for this input 'type':", 
  		   	    		      ValidationProblem.SIBLING_NOT_ALLOWED), "value");
   		   			}
   		   			else if (URL.equals(attrValue))
   		   			{
   		   				resultVal = Attribute.validAbsUrl(piece.getAttr("value"));
   		   				if (resultVal != null) piece.setProblemValue(new ValidationProblem("The 'value' attribute does not have a valid value: " 
   		   					   					+ resultVal, ValidationProblem.INVALID_ATTR_VALUE), "value");
   		   			}
   		   			else if (NUMBER.equals(attrValue))
   		   			{
   		   				resultVal = Attribute.validFloat(piece.getAttr("value"));
   		   				if (resultVal != null) piece.setProblemValue(new ValidationProblem("The 'value' attribute does not have a valid value: " 
   		   					   					+ resultVal, ValidationProblem.INVALID_ATTR_VALUE), "value");   				
   		   			}
	   		   	}
   		   		
   		   	   // An image input needs alt whatever its other attributes; the type-table check
   		   	   // above does not cover this.
   		   	   if (IMAGE.equals(attrValue) && !attrs.containsKey(ALT)) piece.setProblem(new ValidationProblem("The 'alt' attribute for this tag is missing:", 
                      ValidationProblem.MISSING_ATTRIBUTE));
   		   	}
         }
   		} 
   }   

   
   /**
    * Flags each attribute that the table lists as not allowed for the given type. The type is
    * matched case-sensitively, and a value absent from INPUT_TYPES produces no problems.
    */
   private void checkInputTypes(String type, Map<String, RealAttribute> attrs, Piece piece)
   {
 	 if (INPUT_TYPES.containsKey(type))
   	 {
   		 String[] notAllowed = INPUT_TYPES.get(type);

   		 for (String attrName : notAllowed)
   		 {
   			 if (attrs.containsKey(attrName)) piece.setProblemAttribute(new ValidationProblem("The '" + attrName + 
   					 "' attribute is not allowed for this input 'type':", ValidationProblem.SIBLING_NOT_ALLOWED), attrName);            				
   		 }
   	    }  
   }
      
   /**
    * For the nameTags elements, a name that differs from id flags both attributes; a missing name
    * is accepted.
    */
   private void checkIdAndName(String idValue, Piece piece, String element)
   {
   	if (nameTags.contains(element))
      {
         String name = piece.getAttr(NAME);
         if (name != null && !name.equals(idValue))
         {
            piece.setProblemValue(ValidationProblem.DIFFERENT_ID_AND_NAME, ID);
            piece.setProblemValue(ValidationProblem.DIFFERENT_ID_AND_NAME, NAME);
         }
      }    	
   }

   /**
    * Checks a content-type value, from the HTTP header when httpHeader is true or from a meta
    * content attribute otherwise. The value is trimmed and lowercased first, so the prefix tests
    * ignore case. XML accepts four MIME types and treats text/html as poor under XHTML 1.1, Basic
    * 1.1 and RDFa; HTML needs text/html. Header problems go on the piece as a whole, and meta
    * problems on its content value.
    */
   private void checkContentType(Piece piece, String type, boolean httpHeader)
   {
      if (type == null) return;
      
      type = type.trim().toLowerCase(Locale.ENGLISH);
      
      if (isXml)
      {
      	// if it's not an xhtml content-type
      	if (!(type.startsWith("application/xhtml+xml") || type.startsWith("text/html") 
      			|| type.startsWith("text/xml") || type.startsWith("application/xml")))
      	{
      		if (httpHeader) piece.setProblem(ValidationProblem.BAD_XML_CONTENT_TYPE_HEADER);
      		else piece.setProblemValue(ValidationProblem.BAD_XML_CONTENT_TYPE, CONTENT);
      	}
      	else
      	{
      		// it is an xhtml content-type so if it is advised others are bad, log it
      		if (type.startsWith("text/html") && 
      				(docType.indexOf(XHTML_11) != -1 || docType.indexOf(BASIC_11) != -1 || docType.indexOf(RDF) != -1))
      		{
      			if (httpHeader) piece.setProblem(ValidationProblem.POOR_XML_CONTENT_TYPE_HEADER);
      			else piece.setProblemValue(ValidationProblem.POOR_XML_CONTENT_TYPE, CONTENT);
      		}
      	}
      }
      else
      {
      	if (!type.startsWith("text/html"))
      	{
      		if (httpHeader) piece.setProblem(ValidationProblem.BAD_HTML_CONTENT_TYPE_HEADER);
      		else piece.setProblemValue(ValidationProblem.BAD_HTML_CONTENT_TYPE, CONTENT);
      	}
      }
      
      // a charset given in a meta content-type is validated against the other charsets
      if (!httpHeader)
      {
      	// The charset is read from the already lowercased value. A charset found here marks the
      	// document as declaring one; in HTML5, a meta content-type without a charset is reported.
      	String typeCharset = FileUtils.getCharset(type, CAP_CHARSET);
         if (typeCharset != null)
         {
            charsetFound = true;
            validateEncoding(typeCharset, piece, CONTENT);
         }
         else if (isHtml5)
         {
         	piece.setProblemValue(ValidationProblem.MISSING_META_CHARSET, CONTENT);
         }
      }     
   }   
   
   /**
    * Checks a declared charset name: Java must support it, then it must equal the header charset
    * if there is one, then the BOM charset if there is one, all ignoring case. Only the first
    * failing test is reported. For example, header 'utf-8' with meta 'ISO-8859-1' gives
    * CHARSET_MISMATCH, while header 'utf-8' with meta 'UTF-8' passes.
    */
   private void validateEncoding(String charset, Piece piece, String attrName)
   {
     try
     {
  	 if (!Charset.isSupported(charset))
 	    {
         piece.setProblemValue(ValidationProblem.BAD_CHARSET, attrName);
 	    }
 	    else if (this.charset != null && !this.charset.equalsIgnoreCase(charset))
 	    {
 	  	    piece.setProblemValue(new ValidationProblem("The 'content-type' HTTP header specifies a character set of " + 
 	  	       this.charset + ", which is different to the value given here:",
 	  		      ValidationProblem.CHARSET_MISMATCH), attrName);
 	    }
 	    else if (bomCharset != null && !bomCharset.equalsIgnoreCase(charset))
 	    {
 	  	    piece.setProblemValue(new ValidationProblem("The BOM specifies character set of " + 
 	  		   bomCharset + ", which is different to the value given here:",
 		      ValidationProblem.CHARSET_MISMATCH_BOM), attrName);
 	    }
     }
     catch (IllegalCharsetNameException e)
     {
   	    // Charset.isSupported throws IllegalCharsetNameException for names that are not legal
   	    // charset names, and that case is reported the same way as an unsupported charset.
   	    piece.setProblemValue(ValidationProblem.BAD_CHARSET, attrName);
     }   	  
   }     

   /**
    * Returns the accepted meta names, one per non-blank line, trimmed and optionally lowercased.
    * When getDefault is false the data-folder copy is read, and if it can't be opened the
    * installed original is read instead. An IOException while reading keeps the names read so far,
    * and an empty result is replaced by five built-in names.
    */
   public static List<String> readMetaNames(boolean getDefault, boolean toLower)
   {
		String originalFile = FileUtils.getInstallationFolder() + ORIG_META_NAMES;
		String currentFile = FileUtils.getDataFolder() + META_NAMES_FILE;

		File original = new File(originalFile);
		File current = new File(currentFile);

		// if the data copy is older than the installed original, refresh it from the original
		if (current.exists() && current.lastModified() < original.lastModified())
		{
   		// A failed refresh is logged, and the existing data copy is still read below.
   		try {FileUtils.copyLocalFile(originalFile, currentFile);}
   		catch (IOException e) {GeneralUtils.LOGGER.log(Level.SEVERE, "Copy metanames failed", e);}
		}
		
		String fileName = getDefault ? originalFile : META_NAMES_FILE;

		List<String> metaNames = new ArrayList<String>();

		BufferedReader br = null;
		try 
		{
			// Any exception while opening moves on to the installed original; if that also fails,
			// br stays null and only the built-in names are returned.
			br = FileUtils.getLocalUTF8Reader(FileUtils.getDataFolder() + fileName);
		}
		catch (Exception e)
		{
			try
			{
				br = FileUtils.getLocalUTF8Reader(originalFile);
			} 
			catch (Exception e2) 
			{
				GeneralUtils.LOGGER.log(Level.FINE, "Failed to read original Meta Names file", e2);
			}
		}

		if (br != null)
		{
			try
			{
				String name = null;
				while ((name = br.readLine()) != null)
				{
					name = name.trim();
					if (name.length() > 0) metaNames.add(toLower ? name.toLowerCase(Locale.ENGLISH) : name);
				}
			}
			catch (IOException e) {}
			finally
			{
				// The reader is closed even when reading stops part way, and a failure to close is
				// ignored.
				try {br.close();}
				catch (IOException e) {}
			}
		}

		// An empty list covers both an unreadable file and a file with only blank lines.
		if (metaNames.size() == 0)
		{
			metaNames.add("application-name");
			metaNames.add("author");
			metaNames.add("description");
			metaNames.add("generator");
			metaNames.add("keywords");		
		}
		
		return metaNames;
   }
}
