// Tells the page that the media detector and the page service are in.
window.dispatchEvent(new Event('aiurready'));
