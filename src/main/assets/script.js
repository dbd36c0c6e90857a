var borrables = [];

// A file's checkbox adds its path to the delete list, or takes it out
function setBorrable(path) {
  var i = borrables.indexOf(path);
  if (i < 0) borrables.push(path); else borrables.splice(i, 1);
}

function borrar() {
  if (borrables.length > 0) location.href = "/delete?list=" + encodeURIComponent(borrables.join(","));
}

function verRaizTelefono() {
  location.href = "/raizTelefono";
}

function verRaizSd() {
  location.href = "/raizSD";
}

// Posts each chosen file under a name of its own into the current folder, then shows it again
function subir(form) {
  var data = new FormData();
  var files = form.file.files;
  for (var i = 0; i < files.length; i++) data.append("file" + i, files[i]);
  fetch(location.pathname, {method: "POST", body: data}).then(function () { location.reload(); });
  return false;
}
