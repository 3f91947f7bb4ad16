package com.pelnodex.app;

/**
 * The app's Application, named in the manifest; the library's AppController holds the request
 * queue that the library screens reach through AppController.getInstance().
 */
public class AppController extends com.almebex.app.lib.app.AppController {
}
