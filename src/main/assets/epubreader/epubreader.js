/*
 * The EPUB reader page: shows the book with epub.js and talks to the app. The app calls the
 * functions below (EpubReaderFragment); the page answers through window.JSInterface:
 * ready() once the book is open, initializeChapters(json) with the table of contents
 * ([{label, href, subitems}]) and pageChanged(cfi, chapterTitle, chapterHref) for each new place.
 */
var book = null;
var rendition = null;
var shown = false;
var settings = { mode: 0, font: '', fontSize: 0, lineHeight: 2 };

// The faces of EpubFont, shipped in fonts/ under their CSS names.
var FONTS = ['Georgia', 'HelveticaNeue', 'Times New Roman'];

function readerCss() {
  var base = new URL('fonts/', location.href).href;
  var css = FONTS.map(function (name) {
    return '@font-face { font-family: "' + name + '"; src: url("' + base + encodeURIComponent(name) + '.ttf"); }\n';
  }).join('');
  // font size: steps of 20% around 100%; line height: 1 + n/10
  css += 'body { font-size: ' + (100 + 20 * settings.fontSize) + '% !important; }\n';
  css += 'body, body * { line-height: ' + (1 + settings.lineHeight / 10) + ' !important; }\n';
  if (settings.font) {
    css += 'body, body * { font-family: "' + settings.font + '" !important; }\n';
  }
  if (settings.mode == 1) {
    css += 'html, body { background: transparent !important; }\n';
    css += 'body, body * { color: #ddd !important; background-color: transparent !important; }\n';
  }
  return css;
}

function restyle() {
  document.body.className = settings.mode == 1 ? 'night' : '';
  if (!rendition) return;
  var css = readerCss();
  rendition.getContents().forEach(function (contents) {
    contents.addStylesheetCss(css, 'reader');
  });
}

function show(target) {
  shown = true;
  return rendition.display(target || undefined).catch(function () {
    return rendition.display();
  });
}

function flatToc(items, into) {
  (items || []).forEach(function (item) {
    into.push(item);
    flatToc(item.subitems, into);
  });
  return into;
}

function sectionIndex(target) {
  var section = target ? book.spine.get(target) : null;
  return section ? section.index : -1;
}

// The table-of-contents entry of a place: the last one whose section starts at or before it.
function chapterAt(index) {
  var found = null;
  flatToc(book.navigation.toc, []).forEach(function (item) {
    var i = sectionIndex(item.href);
    if (i > -1 && i <= index && (!found || i >= sectionIndex(found.href))) found = item;
  });
  return found;
}

function loadEpub(url, mode, font, fontSize, lineHeight) {
  settings = { mode: mode, font: font, fontSize: fontSize, lineHeight: lineHeight };
  restyle();
  book = ePub(url, { openAs: 'epub' });
  rendition = book.renderTo('viewer', { width: '100%', height: '100%', flow: 'paginated', spread: 'none' });
  rendition.hooks.content.register(function (contents) {
    contents.addStylesheetCss(readerCss(), 'reader');
  });
  rendition.on('relocated', function (location) {
    var chapter = chapterAt(location.start.index);
    JSInterface.pageChanged(location.start.cfi, chapter ? chapter.label.trim() : null, chapter ? chapter.href : location.start.href);
  });
  book.ready.then(function () {
    return book.loaded.navigation;
  }).then(function () {
    JSInterface.ready();
  });
}

function goto(target) {
  return show(target);
}

function gotoNextPage() {
  if (rendition) rendition.next();
}

function gotoPreviousPage() {
  if (rendition) rendition.prev();
}

// Sends the table of contents; shows the book's start if the app asked for no place before.
function getToc() {
  if (!shown) show();
  var toJson = function (items) {
    return items.map(function (item) {
      return { label: item.label.trim(), href: item.href, subitems: toJson(item.subitems || []) };
    });
  };
  JSInterface.initializeChapters(JSON.stringify(toJson(book.navigation.toc)));
}

// Goes to the chapter of that title: to the given place if it lies in that chapter, else to its start.
function findCfiForChapterWithTitle(title, cfi) {
  var chapter = flatToc(book.navigation.toc, []).filter(function (item) {
    return item.label.trim() == title;
  })[0];
  if (!chapter) return show(cfi);
  if (cfi && sectionIndex(cfi) == sectionIndex(chapter.href)) return show(cfi);
  return show(chapter.href);
}

function setFont(font) {
  settings.font = font;
  restyle();
}

function setFontSize(fontSize) {
  settings.fontSize = fontSize;
  restyle();
}

function setLineHeight(lineHeight) {
  settings.lineHeight = lineHeight;
  restyle();
}

function setModeDay() {
  settings.mode = 0;
  restyle();
}

function setModeNight() {
  settings.mode = 1;
  restyle();
}
