/*
 * EvriRex report pages (needs jquery.js, loaded before this file).
 * - collToggle/collBlock: a toggle (an image or a checkbox) shows and hides every .collBlock that
 *   shares its other class. An image showing expand.gif means hidden; a checkbox is checked while
 *   hidden, and starts checked when its class holds "Col" (e.g. subColShort).
 * - moreinfo/globalmi radios: issue details (.hoverblock inside .hoverparent) on hover, all shown or
 *   all hidden. The summary page's choice is passed to the page reports it links to (?details=...).
 * - sortby radios: orders the pages in #results by links (as found), path, most or least issues.
 * - a.addword: sends the word to EvriRex's spell port and shows the answer in #alert.
 */
$(function () {
	function key(el) {
		return $.grep(el.className.split(/\s+/), function (c) { return c && c !== 'collToggle'; })[0];
	}
	function setHidden(toggle, hidden) {
		var k = key(toggle);
		if (!k) return;
		$('.collBlock.' + k).toggle(!hidden);
		if (toggle.type === 'checkbox') {
			toggle.checked = hidden;
		} else {
			toggle.src = toggle.src.replace(/(expand|contract)\.gif$/, hidden ? 'expand.gif' : 'contract.gif');
			toggle.alt = toggle.alt.replace(/^(Show|Hide)/, hidden ? 'Show' : 'Hide');
		}
	}
	function isHidden(toggle) {
		return toggle.type === 'checkbox' ? toggle.checked : /expand\.gif$/.test(toggle.src);
	}
	$('.collToggle').each(function () {
		if (this.type === 'checkbox') this.checked = /Col/.test(key(this) || '');
		setHidden(this, isHidden(this));
	}).on('click', function (e) {
		if (this.type === 'checkbox') {
			setHidden(this, this.checked);
		} else {
			e.preventDefault();
			setHidden(this, !isHidden(this));
		}
	});

	// Issue details
	function details(mode) {
		$('body').removeClass('mi-hover mi-show mi-hide').addClass('mi-' + mode);
		$('a[title="validated page"]').each(function () {
			this.href = this.href.replace(/\?details=\w+$/, '') + '?details=' + mode;
		});
	}
	var asked = /[?&]details=(hover|show|hide)/.exec(location.search);
	if (asked) $('input[name="moreinfo"], input[name="globalmi"]').filter('[value="' + asked[1] + '"]').prop('checked', true);
	var checked = $('input[name="moreinfo"]:checked, input[name="globalmi"]:checked').val();
	details(checked || 'hover');
	$('input[name="moreinfo"], input[name="globalmi"]').on('change', function () { details(this.value); });

	// Sorting the pages of the summary
	var pages = $('#results > p').each(function (i) { $(this).data('order', i); });
	function issues(p) {
		var n = parseInt($(p).attr('data-issues'), 10);
		return isNaN(n) ? -1 : n;
	}
	function label(p) {
		return $(p).find('a').first().text() || $(p).text();
	}
	function sortBy(how) {
		var list = pages.get().sort(function (a, b) {
			var ia = issues(a), ib = issues(b), d = 0;
			if (ia < 0 || ib < 0) {
				d = (ia < 0) - (ib < 0); // the "cancelled" line stays last
			} else if (how === 'srtpath') {
				d = label(a).localeCompare(label(b));
			} else if (how === 'srtmost') {
				d = ib - ia;
			} else if (how === 'srtleast') {
				d = ia - ib;
			}
			return d || $(a).data('order') - $(b).data('order');
		});
		$('#results').append(list);
	}
	var sorted = $('input[name="sortby"]:checked').val();
	if (sorted) sortBy(sorted);
	$('input[name="sortby"]').on('change', function () { sortBy(this.value); });

	// Adding a word to the dictionary
	$('#alert').on('click', function () { $(this).removeClass('shown'); });
	function say(text) {
		$('#alert').text(text).addClass('shown');
	}
	$(document).on('click', 'a.addword', function (e) {
		e.preventDefault();
		var port = $(this).attr('data-port');
		fetch(this.href).then(function (r) { return r.text(); }).then(say, function () {
			say('No answer from EvriRex on port ' + port + '. Is it running?');
		});
	});
});
