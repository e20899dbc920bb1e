/*
 * Supplies a share submenu for a book in the reader, with a single entry that recommends the book
 * by e-mail. The submenu is rebuilt each time it is prepared, and the created item is kept in
 * menuItem so that onMenuItemClick can recognise it. A tap builds the subject and body from the
 * share-menu configuration, fills in the book title, the author and a share link, and passes them
 * to a mail app through the system chooser.
 */
package de.seltatec.android.view.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.model.book.Seltatec;
import de.seltatec.android.view.R;

import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderShareActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {

    /**
     * Set by onPrepareSubMenu; shareByMail uses its title, so the submenu must be prepared before
     * the mail entry can be tapped.
     */
    private MenuItem menuItem;
    private Context context;
    private Seltatec book;

    public ReaderShareActionProvider(Context context, Seltatec book) {
        super(context);
        this.context = context;
        this.book = book;
    }

    /**
     * Together with the null action view, this makes the system show the items from
     * onPrepareSubMenu.
     */
    @Override public boolean hasSubMenu() {
        return true;
    }

    @Override public View onCreateActionView() {
        return null;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {

        // Cleared first, otherwise each opening would add another mail entry.
        subMenu.clear();

        // White header icons: tint the mail icon black
        int iconColor = context.getResources().getColor(R.color.LVBColorHeaderIcons);
        // Only exact opaque white selects the black icon; any other colour uses the overload
        // without a colour.
        if(iconColor == 0xFFFFFFFF){
             menuItem = ImageUtils.addSvgMenuItem(subMenu, "sharemenu/icon_mail.svg", "Per E-Mail empfehlen", 0xFF000000, context);
        }else {
             menuItem = ImageUtils.addSvgMenuItem(subMenu, "sharemenu/icon_mail.svg", "Per E-Mail empfehlen", context);
        }

        menuItem.setOnMenuItemClickListener(this);

    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(item == menuItem){
            shareByMail();
        }

        // Returns true for every item, so the click counts as handled even when it is not the mail
        // entry.
        return true;
    }

    private void shareByMail() {

        String publicationShareUrl = "";
        String subject = "";
        String body= "";

        // The context must be an Activity whose application is a SeltatecAndroidApplication;
        // otherwise the cast throws ClassCastException.
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) ((Activity)context).getApplication();

        JSONObject shareMenuConfig = app.configuration.getShareMenu();

        String customerId = "";
        String sourceId = "";

        // If a key is missing, the values read before it are kept, the rest stay empty strings,
        // and the mail is still sent.
        try {
            customerId = shareMenuConfig.getString("CustomerId");
            sourceId = shareMenuConfig.getString("SourceId");
            subject = shareMenuConfig.getString("MailPublicationSubject");
            body = shareMenuConfig.getString("MailPublicationBody");
        } catch (JSONException e) {
            Log.e("READER", "could not get share menu settings: " + Log.getStackTraceString(e));
        }

        publicationShareUrl = "https://apps.sharing.example/sharing/?customerId=[CUSTOMER_ID]&sourceType=APP&sourceId=[SOURCE_ID]&publicationId=[BOOK_ID]&publicationPage=[BOOK_PAGE]&targetService=MAIL";

        // [BOOK_ID] receives the book title, encoded for the query, and the page is always "1".
        publicationShareUrl = publicationShareUrl.replaceAll("\\[BOOK_ID\\]", Uri.encode(book.getTitle()));
        publicationShareUrl = publicationShareUrl.replaceAll("\\[BOOK_PAGE\\]", "1");

        // replaceAll treats its first argument as a regex, so the brackets are escaped; every
        // occurrence of a token is replaced.
        publicationShareUrl = publicationShareUrl.replaceAll("\\[CUSTOMER_ID\\]", customerId);
        publicationShareUrl = publicationShareUrl.replaceAll("\\[SOURCE_ID\\]", sourceId);

        // quoteReplacement: a "$" or "\" in a title or author is kept as it is.
        subject = subject.replaceAll("\\[BOOK_ID\\]", Matcher.quoteReplacement(book.getTitle()));
        // The [BOOK_TITLE] token receives the author, not the title.
        subject = subject.replaceAll("\\[BOOK_TITLE\\]", Matcher.quoteReplacement(book.getAuthor()));

        body = body.replaceAll("\\[BOOK_ID\\]", Matcher.quoteReplacement(book.getTitle()));
        body = body.replaceAll("\\[BOOK_TITLE\\]", Matcher.quoteReplacement(book.getAuthor()));

        // The link is inserted after the other tokens are filled, so its text is not searched for
        // them.
        body = body.replaceAll("\\[SOCIAL_URL\\]", Matcher.quoteReplacement(publicationShareUrl));
        body += "\n\n";

        // The configured text contains literal "\n" sequences; turn them into real line breaks
        body = body.replace("\\n", System.getProperty("line.separator"));

        // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle e-mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The chooser uses the menu entry's text as its title.
        context.startActivity(Intent.createChooser(intent, menuItem.getTitle()));

    }
}
