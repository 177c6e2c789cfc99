<!-- HTML5 and HTML 5.1 (W3C) elements and attributes, shared by the html5.dtd, xhtml5.dtd and
     phtml5.dtd drivers of 5.0/ and 5.1/. A driver declares HTML51 (INCLUDE for HTML 5.1, IGNORE for
     HTML5) and XML (INCLUDE for the XML form, IGNORE for the SGML form with its omissible tags) first.
     Values are checked with the types of sgml/Attribute.java. -->

<![ %XML; [
<!ENTITY % rr "">
<!ENTITY % ro "">
<!ENTITY % oo "">
<!ENTITY % cdata "(#pcdata)*">
<!ENTITY % head.model "((script|style|meta|link|noscript|template)*, ((title, (script|style|meta|link|noscript|template)*, (base, (script|style|meta|link|noscript|template)*)?) | (base, (script|style|meta|link|noscript|template)*, (title, (script|style|meta|link|noscript|template)*))))">
<!ENTITY % form.excl "">
<!ENTITY % xml.attrs "xml:base uri #implied xml:space (default|preserve) #implied">
]]>
<!-- tag omission: end tag required, end tag optional, both tags optional -->
<!ENTITY % rr "- -">
<!ENTITY % ro "- O">
<!ENTITY % oo "O O">
<!ENTITY % cdata "CDATA">
<!ENTITY % head.model "(title & base?) +(script|style|meta|link|noscript|template)">
<!ENTITY % form.excl "-(form)">
<!ENTITY % xml.attrs "">

<![ %HTML51; [
<!ENTITY % v51.flow "| details | dialog | picture">
<!ENTITY % v51.phrasing "| picture">
<!ENTITY % v51.global "contextmenu id5ref #implied">
<!ENTITY % v51.img "srcset cdata #implied sizes cdata #implied">
<!ENTITY % v51.menu "type (context|toolbar) #implied label cdata #implied">
<!ENTITY % v51.button "menu id5ref #implied">
<!ENTITY % v51.buttontype "|menu">
<!ENTITY % v51.source "srcset cdata #implied sizes cdata #implied media cdata #implied">
<!ENTITY % v51.minlength "minlength ninteger #implied">
<!ENTITY % v51.iframe "allowfullscreen (allowfullscreen) #implied">
]]>
<!ENTITY % v51.flow "">
<!ENTITY % v51.phrasing "">
<!ENTITY % v51.global "">
<!ENTITY % v51.img "">
<!ENTITY % v51.menu "type (toolbar|popup) #implied label cdata #implied">
<!ENTITY % v51.button "">
<!ENTITY % v51.buttontype "">
<!ENTITY % v51.source "">
<!ENTITY % v51.minlength "">
<!ENTITY % v51.iframe "">

<!ENTITY % htmlmathml-f PUBLIC "-//W3C//ENTITIES HTML MathML Set//EN//XML" "htmlmathml-f.ent">

<!--================ content ================-->

<!ENTITY % heading "h1|h2|h3|h4|h5|h6">
<!ENTITY % scripting "script|template">
<!ENTITY % phrasing "#pcdata|a|abbr|area|audio|b|bdi|bdo|br|button|canvas|cite|code|data|datalist|del|dfn|em|embed|i|iframe|img|input|ins|kbd|keygen|label|link|map|mark|math|meta|meter|noscript|object|output|progress|q|ruby|s|samp|select|small|span|strong|sub|sup|svg|textarea|time|u|var|video|wbr|%scripting; %v51.phrasing;">
<!ENTITY % flow "%phrasing;|address|article|aside|blockquote|div|dl|fieldset|figure|footer|form|%heading;|header|hr|main|menu|nav|ol|p|pre|section|style|table|ul %v51.flow;">

<!--================ attributes ================-->

<!ENTITY % aria "aria-activedescendant id5ref #implied aria-atomic (true|false) #implied
  aria-autocomplete (inline|list|both|none) #implied aria-busy (true|false) #implied
  aria-checked (true|false|mixed|undefined) #implied aria-colcount integer #implied
  aria-colindex pinteger #implied aria-colspan pinteger #implied aria-controls id5refs #implied
  aria-current (page|step|location|date|time|true|false) #implied aria-describedby id5refs #implied
  aria-details id5ref #implied aria-disabled (true|false) #implied aria-dropeffect nmtokens #implied
  aria-errormessage id5ref #implied aria-expanded (true|false|undefined) #implied aria-flowto id5refs #implied
  aria-grabbed (true|false|undefined) #implied aria-haspopup (true|false|menu|listbox|tree|grid|dialog) #implied
  aria-hidden (true|false|undefined) #implied aria-invalid (grammar|false|spelling|true) #implied
  aria-keyshortcuts cdata #implied aria-label cdata #implied aria-labelledby id5refs #implied
  aria-level pinteger #implied aria-live (off|polite|assertive) #implied aria-modal (true|false) #implied
  aria-multiline (true|false) #implied aria-multiselectable (true|false) #implied
  aria-orientation (horizontal|vertical|undefined) #implied aria-owns id5refs #implied
  aria-placeholder cdata #implied aria-posinset pinteger #implied aria-pressed (true|false|mixed|undefined) #implied
  aria-readonly (true|false) #implied aria-relevant nmtokens #implied aria-required (true|false) #implied
  aria-roledescription cdata #implied aria-rowcount integer #implied aria-rowindex pinteger #implied
  aria-rowspan ninteger #implied aria-selected (true|false|undefined) #implied aria-setsize integer #implied
  aria-sort (ascending|descending|none|other) #implied aria-valuemax float #implied
  aria-valuemin float #implied aria-valuenow float #implied aria-valuetext cdata #implied">

<!ENTITY % events "onabort cdata #implied onblur cdata #implied oncancel cdata #implied oncanplay cdata #implied
  oncanplaythrough cdata #implied onchange cdata #implied onclick cdata #implied onclose cdata #implied
  oncontextmenu cdata #implied oncuechange cdata #implied ondblclick cdata #implied ondrag cdata #implied
  ondragend cdata #implied ondragenter cdata #implied ondragexit cdata #implied ondragleave cdata #implied
  ondragover cdata #implied ondragstart cdata #implied ondrop cdata #implied ondurationchange cdata #implied
  onemptied cdata #implied onended cdata #implied onerror cdata #implied onfocus cdata #implied
  oninput cdata #implied oninvalid cdata #implied onkeydown cdata #implied onkeypress cdata #implied
  onkeyup cdata #implied onload cdata #implied onloadeddata cdata #implied onloadedmetadata cdata #implied
  onloadstart cdata #implied onmousedown cdata #implied onmouseenter cdata #implied onmouseleave cdata #implied
  onmousemove cdata #implied onmouseout cdata #implied onmouseover cdata #implied onmouseup cdata #implied
  onmousewheel cdata #implied onpause cdata #implied onplay cdata #implied onplaying cdata #implied
  onprogress cdata #implied onratechange cdata #implied onreset cdata #implied onresize cdata #implied
  onscroll cdata #implied onseeked cdata #implied onseeking cdata #implied onselect cdata #implied
  onshow cdata #implied onstalled cdata #implied onsubmit cdata #implied onsuspend cdata #implied
  ontimeupdate cdata #implied ontoggle cdata #implied onvolumechange cdata #implied onwaiting cdata #implied">

<!ENTITY % rdfa "about cdata #implied datatype cdata #implied inlist (inlist) #implied prefix cdata #implied
  property cdata #implied resource cdata #implied typeof cdata #implied vocab uri #implied">

<!ENTITY % global "accesskey characters #implied class cdata #implied
  contenteditable (true|false|empty_string) #implied dir (ltr|rtl|auto) #implied draggable (true|false) #implied
  dropzone droptargets #implied hidden (hidden) #implied id id5 #implied lang langcode #implied
  spellcheck (true|false|empty_string) #implied style cdata #implied tabindex integer #implied
  title cdata #implied translate (yes|no|empty_string) #implied xml:lang langcode #implied
  itemid uri #implied itemprop unordered #implied itemref id5refs #implied itemscope (itemscope) #implied
  itemtype aurls #implied role ariarole #implied data- cdata #implied
  %v51.global; %xml.attrs; %aria; %events; %rdfa;">

<!ENTITY % crossorigin "crossorigin (anonymous|use-credentials|empty_string) #implied">
<!ENTITY % media "src nburi #implied %crossorigin; preload (none|metadata|auto|empty_string) #implied
  autoplay (autoplay) #implied mediagroup cdata #implied loop (loop) #implied muted (muted) #implied
  controls (controls) #implied">
<!ENTITY % hyperlink "href uri #implied target frametarget #implied download cdata #implied
  rel unordered #implied hreflang langcode #implied type mediatype #implied">
<!ENTITY % formctrl "autofocus (autofocus) #implied disabled (disabled) #implied form id5ref #implied
  name cdata #implied">
<!ENTITY % formsubmit "formaction nburi #implied
  formenctype (application/x-www-form-urlencoded|multipart/form-data|text/plain) #implied
  formmethod (get|post) #implied formnovalidate (formnovalidate) #implied formtarget frametarget #implied">
<!ENTITY % cell "colspan pinteger #implied rowspan ninteger #implied headers id5refs #implied">

<!--================ elements ================-->

<!ELEMENT html %oo; (head, body)>
<!ELEMENT head %oo; %head.model;>
<!ELEMENT title %rr; (#pcdata)*>
<!ELEMENT base %ro; EMPTY>
<!ELEMENT link %ro; EMPTY>
<!ELEMENT meta %ro; EMPTY>
<!ELEMENT (style|script) %rr; %cdata;>
<!ELEMENT noscript %rr; (%flow;)*>
<!ELEMENT template %rr; ANY>
<!ELEMENT body %oo; (%flow;)*>
<!ELEMENT (article|section|nav|aside|header|footer|address|main|div|blockquote|figcaption) %rr; (%flow;)*>
<!ELEMENT (%heading;|pre) %rr; (%phrasing;)*>
<!ELEMENT p %ro; (%phrasing;)*>
<!ELEMENT hr %ro; EMPTY>
<!ELEMENT (ol|ul) %rr; (li|%scripting;)*>
<!ELEMENT li %ro; (%flow;)*>
<!ELEMENT dl %rr; (dt|dd|%scripting;)*>
<!ELEMENT (dt|dd) %ro; (%flow;)*>
<!ELEMENT figure %rr; (figcaption|%flow;)*>
<!ELEMENT (a|ins|del|map|canvas) %rr; (%flow;)*>
<!ELEMENT (em|strong|small|s|cite|q|dfn|abbr|data|time|code|var|samp|kbd|sub|sup|i|b|u|mark|bdi|bdo|span) %rr; (%phrasing;)*>
<!ELEMENT ruby %rr; (%phrasing;|rb|rt|rtc|rp)*>
<!ELEMENT (rb|rt|rp) %ro; (%phrasing;)*>
<!ELEMENT rtc %ro; (%phrasing;|rt|rp)*>
<!ELEMENT (br|wbr|img|embed|param|source|track|area|input|keygen|col) %ro; EMPTY>
<!ELEMENT iframe %rr; (#pcdata)*>
<!ELEMENT object %rr; (param|%flow;)*>
<!ELEMENT (video|audio) %rr; (source|track|%flow;)*>
<!ELEMENT (math|svg) %rr; %cdata;>
<!ELEMENT table %rr; (caption?, colgroup*, thead?, tfoot?, (tbody*|tr*), tfoot?)>
<!ELEMENT caption %rr; (%flow;)*>
<!ELEMENT colgroup %ro; (col|template)*>
<!ELEMENT (thead|tbody|tfoot) %ro; (tr|%scripting;)*>
<!ELEMENT tr %ro; (td|th|%scripting;)*>
<!ELEMENT (td|th) %ro; (%flow;)*>
<!ELEMENT form %rr; (%flow;)* %form.excl;>
<!ELEMENT fieldset %rr; (legend|%flow;)*>
<!ELEMENT (legend|label|button|output|progress|meter) %rr; (%phrasing;)*>
<!ELEMENT select %rr; (option|optgroup|%scripting;)*>
<!ELEMENT datalist %rr; (option|%phrasing;)*>
<!ELEMENT optgroup %ro; (option|%scripting;)*>
<!ELEMENT option %ro; (#pcdata)*>
<!ELEMENT textarea %rr; (#pcdata)*>
<!ELEMENT menu %rr; (li|menuitem|%flow;)*>
<![ %HTML51; [
<!ELEMENT details %rr; (summary|%flow;)*>
<!ELEMENT dialog %rr; (%flow;)*>
<!ELEMENT summary %rr; (%phrasing;|%heading;)*>
<!ELEMENT menuitem %ro; EMPTY>
<!ELEMENT picture %rr; (source|img|%scripting;)*>
]]>

<!--================ attribute lists ================-->

<!ATTLIST html %global; manifest nburi #implied xmlns cdata #fixed 'http://www.w3.org/1999/xhtml' xmlns: cdata #implied>
<!ATTLIST (head|title|noscript|article|section|nav|aside|%heading;|header|footer|address|main|p|hr|pre|dl|dt|dd|figure|figcaption|div|em|strong|small|s|cite|dfn|abbr|code|var|samp|kbd|sub|sup|i|b|u|mark|ruby|rb|rt|rtc|rp|bdi|span|br|wbr|caption|thead|tbody|tfoot|tr|legend|datalist) %global;>
<!ATTLIST body %global; onafterprint cdata #implied onbeforeprint cdata #implied
  onbeforeunload cdata #implied onhashchange cdata #implied onlanguagechange cdata #implied onmessage cdata #implied
  onoffline cdata #implied ononline cdata #implied onpagehide cdata #implied onpageshow cdata #implied
  onpopstate cdata #implied onstorage cdata #implied onunload cdata #implied>
<!ATTLIST base %global; href uri #implied target frametarget #implied>
<!ATTLIST link %global; href nburi #implied %crossorigin; rel unordered #implied media cdata #implied
  hreflang langcode #implied type mediatype #implied sizes sizes #implied>
<!ATTLIST meta %global; name cdata #implied http-equiv cdata #implied content cdata #implied charset cdata #implied>
<!ATTLIST style %global; media cdata #implied type mediatype #implied scoped (scoped) #implied>
<!ATTLIST script %global; src nburi #implied type cdata #implied charset cdata #implied async (async) #implied
  defer (defer) #implied %crossorigin; language cdata #implied nonce cdata #implied>
<!ATTLIST template %global;>
<!ATTLIST blockquote %global; cite uri #implied>
<!ATTLIST (ins|del) %global; cite uri #implied datetime cdata #implied>
<!ATTLIST q %global; cite uri #implied>
<!ATTLIST ol %global; reversed (reversed) #implied start integer #implied type (1|a|i) #implied>
<!ATTLIST ul %global;>
<!ATTLIST li %global; value integer #implied>
<!ATTLIST a %global; %hyperlink; name cdata #implied media cdata #implied>
<!ATTLIST data %global; value cdata #required>
<!ATTLIST time %global; datetime cdata #implied>
<!ATTLIST bdo %global;>
<!ATTLIST img %global; alt cdata #implied src nburi #required %crossorigin; usemap hashref #implied
  ismap (ismap) #implied width ninteger #implied height ninteger #implied border cdata #implied
  generator-unable-to-provide-required-alt (empty_string|generator-unable-to-provide-required-alt) #implied %v51.img;>
<!ATTLIST iframe %global; src nburi #implied srcdoc cdata #implied name cdata #implied sandbox sandbox #implied
  seamless (seamless) #implied width ninteger #implied height ninteger #implied %v51.iframe;>
<!ATTLIST embed %global; src nburi #implied type mediatype #implied width ninteger #implied
  height ninteger #implied * cdata #implied>
<!ATTLIST object %global; data nburi #implied type mediatype #implied typemustmatch (typemustmatch) #implied
  name cdata #implied usemap hashref #implied form id5ref #implied width ninteger #implied height ninteger #implied>
<!ATTLIST param %global; name cdata #required value cdata #required>
<!ATTLIST video %global; %media; poster nburi #implied width ninteger #implied height ninteger #implied>
<!ATTLIST audio %global; %media;>
<!ATTLIST source %global; src nburi #implied type mediatype #implied %v51.source;>
<!ATTLIST track %global; kind (subtitles|captions|descriptions|chapters|metadata) #implied src nburi #required
  srclang langcode #implied label cdata #implied default (default) #implied>
<!ATTLIST canvas %global; width ninteger #implied height ninteger #implied>
<!ATTLIST map %global; name cdata #required>
<!ATTLIST area %global; alt cdata #implied coords coordinates5 #implied shape (circle|default|poly|rect) #implied
  %hyperlink;>
<!ATTLIST (math|svg) %global; * cdata #implied>
<!ATTLIST table %global; border (1|empty_string) #implied summary cdata #implied>
<!ATTLIST (colgroup|col) %global; span pinteger #implied>
<!ATTLIST td %global; %cell;>
<!ATTLIST th %global; %cell; scope (row|col|rowgroup|colgroup|auto) #implied abbr cdata #implied
  sorted sorted #implied>
<!ATTLIST form %global; accept-charset cdata #implied action nburi #implied autocomplete (on|off) #implied
  enctype (application/x-www-form-urlencoded|multipart/form-data|text/plain) #implied method (get|post) #implied
  name cdata #implied novalidate (novalidate) #implied target frametarget #implied>
<!ATTLIST label %global; for id5ref #implied form id5ref #implied>
<!ATTLIST input %global; %formctrl; %formsubmit; accept cdata #implied alt cdata #implied
  autocomplete cdata #implied capture (user|environment|empty_string) #implied checked (checked) #implied
  dirname cdata #implied height ninteger #implied inputmode cdata #implied list id5ref #implied
  max cdata #implied maxlength ninteger #implied min cdata #implied multiple (multiple) #implied
  pattern cdata #implied placeholder cdata #implied readonly (readonly) #implied required (required) #implied
  size pinteger #implied src nburi #implied step step #implied value cdata #implied width ninteger #implied
  type (hidden|text|search|tel|url|email|password|date|month|week|time|datetime-local|number|range|color|checkbox|radio|file|submit|image|reset|button) #implied
  %v51.minlength;>
<!ATTLIST button %global; %formctrl; %formsubmit; type (submit|reset|button %v51.buttontype;) #implied
  value cdata #implied %v51.button;>
<!ATTLIST select %global; %formctrl; autocomplete cdata #implied multiple (multiple) #implied
  required (required) #implied size pinteger #implied>
<!ATTLIST option %global; disabled (disabled) #implied label cdata #implied selected (selected) #implied
  value cdata #implied>
<!ATTLIST optgroup %global; disabled (disabled) #implied label cdata #required>
<!ATTLIST textarea %global; %formctrl; autocomplete cdata #implied cols pinteger #implied dirname cdata #implied
  inputmode cdata #implied maxlength ninteger #implied placeholder cdata #implied readonly (readonly) #implied
  required (required) #implied rows pinteger #implied wrap (soft|hard) #implied %v51.minlength;>
<!ATTLIST keygen %global; %formctrl; challenge cdata #implied keytype (rsa) #implied>
<!ATTLIST output %global; for id5refs #implied form id5ref #implied name cdata #implied>
<!ATTLIST progress %global; value float #implied max pfloat #implied>
<!ATTLIST meter %global; value float #required min float #implied max float #implied low float #implied
  high float #implied optimum float #implied>
<!ATTLIST fieldset %global; disabled (disabled) #implied form id5ref #implied name cdata #implied>
<!ATTLIST menu %global; %v51.menu;>
<![ %HTML51; [
<!ATTLIST details %global; open (open) #implied>
<!ATTLIST dialog %global; open (open) #implied>
<!ATTLIST (summary|picture) %global;>
<!ATTLIST menuitem %global; type (command|checkbox|radio) #implied label cdata #implied icon nburi #implied
  disabled (disabled) #implied checked (checked) #implied radiogroup cdata #implied default (default) #implied
  command id5ref #implied>
]]>
