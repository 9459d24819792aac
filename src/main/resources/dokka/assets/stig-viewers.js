// The viewer pages' script: reads the page's query (src or data, title) and shows the referenced file as plain
// HTML: an SVG as an image, a graph (Sigma or Cytoscape JSON) as tables of its nodes and edges, a model-check table
// (a JSON array of rows) as a table.
var stigViewer = (function () {
  var query = new URLSearchParams(location.search);
  function el(tag, text) { var e = document.createElement(tag); if (text !== undefined) e.textContent = text; return e; }
  function show(title) {
    document.title = title;
    document.body.appendChild(el("h1", title));
    return document.body;
  }
  function fail(error) { document.body.appendChild(el("p", "Cannot load the file: " + error)); }
  function table(rows, columns) {
    var t = el("table"), head = el("tr");
    columns.forEach(function (c) { head.appendChild(el("th", c)); });
    t.appendChild(head);
    rows.forEach(function (row) {
      var tr = el("tr");
      columns.forEach(function (c) {
        var v = row[c];
        tr.appendChild(el("td", v === undefined || v === null ? "" : typeof v === "object" ? JSON.stringify(v) : String(v)));
      });
      t.appendChild(tr);
    });
    return t;
  }
  function json(src) { return fetch(src).then(function (r) { return r.ok ? r.json() : Promise.reject(r.status); }); }
  function columnsOf(rows) {
    var columns = [];
    rows.forEach(function (row) { Object.keys(row).forEach(function (k) { if (columns.indexOf(k) < 0) columns.push(k); }); });
    return columns;
  }
  return {
    svg: function () {
      var src = query.get("src") || "";
      var img = el("img");
      img.src = src;
      img.alt = query.get("title") || src;
      show(query.get("title") || src).appendChild(img);
    },
    graph: function () {
      var src = query.get("src") || "", page = show(query.get("title") || src);
      json(src).then(function (graph) {
        var elements = Array.isArray(graph) ? graph : graph.elements || graph;
        var nodes = Array.isArray(elements) ? elements.filter(function (e) { return !(e.data || {}).source; }) : elements.nodes || [];
        var edges = Array.isArray(elements) ? elements.filter(function (e) { return (e.data || {}).source; }) : elements.edges || [];
        function fields(item) {
          var data = item.data || item.attributes || item;
          return { id: data.id || item.key || item.id, label: data.label || data.name || "", source: data.source || item.source, target: data.target || item.target };
        }
        page.appendChild(el("h2", "Nodes (" + nodes.length + ")"));
        page.appendChild(table(nodes.map(fields), ["id", "label"]));
        page.appendChild(el("h2", "Edges (" + edges.length + ")"));
        page.appendChild(table(edges.map(fields), ["source", "target", "label"]));
      }).catch(fail);
    },
    findings: function () {
      var data = query.get("data") || "", page = show(query.get("title") || "Model-check issues");
      if (query.get("diagnostics")) page.appendChild(el("p", "Diagnostic records on the build machine: " + query.get("diagnostics")));
      json(data).then(function (rows) {
        rows = Array.isArray(rows) ? rows : rows.rows || [];
        var download = el("a", "Download this table as JSON");
        download.href = data;
        download.download = "";
        page.appendChild(download);
        page.appendChild(table(rows, columnsOf(rows)));
      }).catch(fail);
    }
  };
})();
