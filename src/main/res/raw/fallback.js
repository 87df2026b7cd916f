// Tells the page that the app bridge is in (the sign-in data comes through getAppInfo).
window.dispatchEvent(new Event('appbridgeready'));
