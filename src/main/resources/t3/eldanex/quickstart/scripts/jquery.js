/* DOM helpers of the Quickstart page. */
function $(id) { return document.getElementById(id); }
function el(tag, attributes, text) {
    var element = document.createElement(tag);
    for (var name in attributes || {}) element.setAttribute(name, attributes[name]);
    if (text !== undefined) element.textContent = text;
    return element;
}
