// STIG page script (a custom asset, which Dokka puts first among each page's scripts): puts the icon sprite into the
// page (icons draw <use href="#id">), loads STIG's navigation tree (navigation.html, with lazily loaded module items)
// into the side menu, fills the model bodies that were split into their own files, shows authored SVG images (which
// carry their address in data-stig-svg-src) and wires the model tree's expand and collapse buttons.
(function () {
  function root() { return typeof pathToRoot === "string" ? pathToRoot : ""; }
  function load(url) {
    return fetch(url).then(function (r) { return r.ok ? r.text() : Promise.reject(new Error(url + ": " + r.status)); });
  }
  function rebase(container, base) {
    container.querySelectorAll("a[href]").forEach(function (a) {
      var href = a.getAttribute("href");
      if (!/^([a-z]+:|\/|#)/i.test(href)) a.setAttribute("href", base + href);
    });
  }
  function loadNavigationItem(item) {
    var src = item.getAttribute("data-stig-navigation-src");
    item.removeAttribute("data-stig-navigation-src");
    load(root() + src).then(function (html) {
      var holder = document.createElement("div");
      holder.innerHTML = html;
      rebase(holder, root() + src.substring(0, src.lastIndexOf("/") + 1));
      while (holder.firstChild) item.appendChild(holder.firstChild);
    });
  }
  function loadModelBodies(scope) {
    scope.querySelectorAll("[data-stig-model-body-src]").forEach(function (body) {
      var src = body.getAttribute("data-stig-model-body-src");
      body.removeAttribute("data-stig-model-body-src");
      load(src).then(function (html) { body.innerHTML = html; loadModelBodies(body); });
    });
  }
  document.addEventListener("DOMContentLoaded", function () {
    load(root() + "images/stig-icons.svg").then(function (svg) {
      var sprite = document.createElement("div");
      sprite.hidden = true;
      sprite.innerHTML = svg;
      document.body.insertBefore(sprite, document.body.firstChild);
    }).catch(function () {});
    var side = document.getElementById("sideMenu");
    if (side) load(root() + "navigation.html").then(function (html) {
      side.innerHTML = html;
      rebase(side, root());
      side.querySelectorAll("use[href^='images/']").forEach(function (u) { u.setAttribute("href", root() + u.getAttribute("href")); });
      side.querySelectorAll("[data-stig-navigation-src]").forEach(loadNavigationItem);
    }).catch(function () {});
    loadModelBodies(document);
    document.querySelectorAll("img[data-stig-svg-src]").forEach(function (img) { img.src = img.getAttribute("data-stig-svg-src"); });
    document.addEventListener("click", function (event) {
      var button = event.target.closest("[data-stig-model-expand], [data-stig-model-collapse]");
      if (button) {
        var collapse = button.hasAttribute("data-stig-model-collapse");
        document.querySelectorAll("[data-stig-model-node]").forEach(function (node) { node.classList.toggle("stig-model-collapsed", collapse); });
        return;
      }
      var summary = event.target.closest("[data-stig-model-summary]");
      if (summary && !event.target.closest("a, button")) summary.closest("[data-stig-model-node]").classList.toggle("stig-model-collapsed");
    });
  });
})();
