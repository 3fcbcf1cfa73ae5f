// Results that the app's plugins hand back to the page (CordovaViewActivity.onActivityResult).
function getResultFromPlug(data) {
    alert(JSON.stringify(data));
}
