/*
 * Shows a five-item dialog of actions on the browser view's current page or on the clipboard:
 * share the page, copy its URL, navigate to a URL read from the clipboard, open the URL in another
 * app, or open the video in the YouTube app. Each branch checks its input first and reports any
 * failure through Utils.showDialog instead of throwing. Every branch then logs its own
 * UserDataManager event, whether or not the action succeeded. The class holds no state besides its
 * single shared instance, so showMenu can be called any number of times.
 */
package com.pelratro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

public class LinkActionMenu {

    private static LinkActionMenu instance = null;

    /**
     * Synchronized so that two threads making the first call at the same moment still create only
     * one instance.
     */
    synchronized public static LinkActionMenu getInstance() {
        if (instance == null) {
            instance = new LinkActionMenu();
        }
        return instance;
    }

    private LinkActionMenu() {
    }

    public void showMenu(final Context context, final BrowserView webView) {
        // The position of each label is the `which` index tested in onClick below (0 to 4), so
        // reordering or inserting items means renumbering those branches too.
        final CharSequence[] menuStaticItems = new CharSequence[] {
                context.getString(R.string.menu_share_page),
                context.getString(R.string.menu_copy_link),
                context.getString(R.string.menu_navigate_link),
                context.getString(R.string.menu_open_browser),
                context.getString(R.string.menu_open_youtube)
        };

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setItems(menuStaticItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // Share link
                    String url = webView.getUrl();
                    String title = webView.getTitle();
                    // "YouTube" is 7 characters, so the substring drops exactly that suffix; for
                    // example "Cats - YouTube" becomes "Cats - " followed by the share_suffix
                    // string.
                    if (title != null && title.endsWith("YouTube")) {
                        title = title.substring(0, title.length() - 7);
                        title += context.getString(R.string.share_suffix);
                    }
                    // A null or empty URL skips sharing and shows the same wrong-link dialog as a
                    // missing share target.
                    if (url != null && url.length() > 0) {
                        String toSend = url;
                        if (title != null && title.length() > 0) {
                            // The shared text is "title url" when a title exists, and the bare URL
                            // otherwise.
                            toSend = title + " " + url;
                        }
                        try {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, toSend);
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Thrown when no installed app accepts a plain-text ACTION_SEND.
                            Utils.showDialog(context, R.string.dialog_share_wrong_link_title, R.string.dialog_share_wrong_link_message);
                        }
                    } else {
                        Utils.showDialog(context, R.string.dialog_share_wrong_link_title, R.string.dialog_share_wrong_link_message);
                    }
                    // Logged after every choice of this item, including the failure paths.
                    UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.share_page);
                } else if (which == 1) {
                    boolean wrongClipboard = false;
                    String url = webView.getUrl();
                    if (url != null && url.length() > 0) {
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            ClipData clip = ClipData.newPlainText("URL", webView.getUrl());
                            clipboard.setPrimaryClip(clip);
                        } else {
                            wrongClipboard = true;
                        }
                        if (!wrongClipboard) {
                            // The success dialog uses the copied URL itself as its message.
                            Utils.showDialog(context, R.string.dialog_copy_link_successful_title, url);
                        } else {
                            Utils.showDialog(context, R.string.dialog_copy_link_wrong_clipboard_title, R.string.dialog_copy_link_wrong_clipboard_message);
                        }
                    } else {
                        Utils.showDialog(context, R.string.dialog_copy_link_wrong_link_title, R.string.dialog_copy_link_wrong_link_message);
                    }
                    UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.copy_link);
                } else if (which == 2) {
                    // url stays null when the clipboard is empty, has no items, or its first item
                    // has no text.
                    String url = null;
                    boolean wrongClipboard = false;
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        // Only the first clip item is read; any other items are ignored.
                        ClipData clip = clipboard.getPrimaryClip();
                        if (clip != null && clip.getItemCount() > 0) {
                            ClipData.Item item = clip.getItemAt(0);
                            if (item != null) {
                                CharSequence text = item.getText();
                                if (text != null) {
                                    url = text.toString();
                                }
                            }
                        }
                    } else {
                        wrongClipboard = true;
                    }
                    // wrongClipboard is set only when the clipboard service is unavailable; an
                    // empty clipboard still reaches the URL parse below.
                    if (!wrongClipboard) {
                        try {
                            // java.net.URL rejects a null spec or text without a known protocol
                            // with MalformedURLException, so "example.com" with no scheme ends in
                            // the wrong-link dialog rather than loading.
                            URL raw = new URL(url);
                            webView.loadUrl(raw.toString());
                        } catch (MalformedURLException e) {
                            Utils.showDialog(context, R.string.dialog_navigate_link_wrong_link_title, R.string.dialog_navigate_link_wrong_link_message);
                        }
                    } else {
                        Utils.showDialog(context, R.string.dialog_navigate_link_wrong_clipboard_title, R.string.dialog_navigate_link_wrong_clipboard_message);
                    }
                    UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.navigate_link);
                } else if (which == 3) {
                    String url = webView.getUrl();
                    if (url != null && url.length() > 0) {
                        try {
                            // ActivityNotFoundException means no installed app handles the URI,
                            // and the same dialog as for an empty URL is shown.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Utils.showDialog(context, R.string.dialog_open_browser_wrong_link_title, R.string.dialog_open_browser_wrong_link_message);
                        }
                    } else {
                        Utils.showDialog(context, R.string.dialog_open_browser_wrong_link_title, R.string.dialog_open_browser_wrong_link_message);
                    }
                    UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.open_browser);
                } else if (which == 4) {
                    String url = webView.getUrl();
                    if (url != null && url.length() > 0) {
                        // Uses the first "v=" in the URL; for example in
                        // ".../watch?v=abcdefghijk&t=5" the id is "abcdefghijk".
                        int idx = url.indexOf("v=");
                        // Video id: the 11 characters following "v="
                        if (idx >= 0 && url.length() >= idx + 2 + 11) {
                            // The length check just above keeps the end index idx + 13 within the
                            // string, so substring cannot throw here.
                            String videoId = url.substring(idx + 2, idx + 2 + 11);
                            try {
                                // The vnd.youtube scheme is opened by whichever app registers it;
                                // if none does, startActivity throws and the wrong-link dialog is
                                // shown.
                                Uri videoUri = Uri.parse("vnd.youtube:" + videoId);
                                Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
                                context.startActivity(intent);
                            } catch (ActivityNotFoundException e) {
                                Utils.showDialog(context, R.string.dialog_open_youtube_wrong_link_title, R.string.dialog_open_youtube_wrong_link_message);
                            }
                        } else {
                            Utils.showDialog(context, R.string.dialog_open_youtube_wrong_link_title, R.string.dialog_open_youtube_wrong_link_message);
                        }
                    } else {
                        Utils.showDialog(context, R.string.dialog_open_youtube_wrong_link_title, R.string.dialog_open_youtube_wrong_link_message);
                    }
                    UserDataManager.getInstance().logEvent(UserDataManager.TrackEvent.open_youtube);
                }
            }
        });
        dialogBuilder.show();
    }
}
