// What the SDK's own pages share: a call to the app goes to its JSBridge module through prompt().
function call(module, method, arg) {
    return prompt('OfferBridge://' + module + '/' + method + '?' + (arg === undefined ? '' : arg));
}

// Lists the ads that the module's data method gives; a tap calls the tap method with the ad's index.
function list(module, data, tap) {
    JSON.parse(call(module, data)).list.forEach(function (ad, i) {
        var row = document.createElement('p');
        row.innerHTML = '<img width="48">';
        row.firstChild.src = ad.icon;
        row.appendChild(document.createTextNode(' ' + ad.title + ': ' + ad.sdesc));
        row.onclick = function () { call(module, tap, i); };
        document.getElementById('list').appendChild(row);
    });
}
