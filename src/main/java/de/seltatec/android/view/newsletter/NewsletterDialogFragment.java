/*
 * Shows a dialog in which the user enters an e-mail address to subscribe to a newsletter. The save
 * button validates the address and checks connectivity. It then fills the placeholders of a URL
 * template, taken from the config of the app component whose id was passed to newInstance, and
 * sends the request through a Retrofit ScalarService. A response body of exactly "OK" closes the
 * dialog with a confirmation message; any other outcome shows the error text. The save button is
 * disabled while a request is in flight and is enabled again once either callback runs.
 */
package de.seltatec.android.view.newsletter;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.scalars.ScalarsConverterFactory;

import de.seltatec.android.common.retrofit.ScalarService;
import de.seltatec.android.core.utils.encryption.MD5Utils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.view.R;
import de.seltatec.android.view.common.DefaultDialogFragment;

public class NewsletterDialogFragment extends DefaultDialogFragment {

    private TextView introText;
    private EditText emailInput;
    private Button saveButton;
    private TextView errorText;

    /**
     * Template with [EMAIL], [NEWSLETTERID] and [CHECKSUM] placeholders; it is used only when the
     * component config has no "Url" entry.
     */
    private String newsletterUrl = "https://appsapi.publisher.example/sys/newsletter.aspx?email=[EMAIL]&liste=[NEWSLETTERID]&checksum=[CHECKSUM]";
    private String checksumSecret = "CHECKSUM_SECRET_PLACEHOLDER";


    /**
     * The whole string must match Android's EMAIL_ADDRESS pattern; an empty field fails and shows
     * the error text.
     */
    private boolean isValidEmail(String email){
        Pattern p = Patterns.EMAIL_ADDRESS;
        return p.matcher(email).matches();

    }


    /**
     * The id goes into the arguments bundle rather than a field, so it survives the system
     * recreating the fragment.
     */
    public static NewsletterDialogFragment newInstance(int appComponentId) {
        NewsletterDialogFragment fragment = new NewsletterDialogFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View v = inflateDialogView(inflater, container, savedInstanceState, R.layout.newsletter_dialog, "Newsletter-Anmeldung");

        emailInput = (EditText)v.findViewById(R.id.edittext_newsletter_email);
        introText = (TextView)v.findViewById(R.id.textview_newsletter_intro);
        saveButton = (Button)v.findViewById(R.id.button_newsletter_save);
        errorText = (TextView)v.findViewById(R.id.textview_newsletter_error);
        // Needs the arguments set by newInstance, so the fragment must be created through it;
        // optString falls back to the built-in template when the config lacks "Url".
        newsletterUrl = application.getAppComponent(getArguments().getInt("appComponentId")).getConfig().optString("Url", newsletterUrl);

        String text = "<b>" + "Der einfach leben-Newsletter" + "</b><br><br>" + "Entdecken Sie in unserem monatlichen Gratis-Newsletter kostbare Anregungen für ein ausgeglichenes Leben in unserer hektischen Zeit.";

        // Html.fromHtml renders the bold heading and the two line breaks.
        introText.setText(Html.fromHtml(text));

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Hides any error from an earlier attempt before validating again.
                errorText.setVisibility(View.GONE);

                String email = emailInput.getText().toString();

                if(!isValidEmail(email)){

                    errorText.setVisibility(View.VISIBLE);
                    errorText.setText("Bitte geben Sie eine gültige E-Mail-Adresse an.");

                }else {

                    if (WebUtils.isOnline(getActivity())) {

                        // Disabled until a callback runs, so a second tap cannot send another
                        // request in the meantime.
                        saveButton.setEnabled(false);

                        // Checksum over the request parameters and the shared secret, as the newsletter service expects it
                        String checksum = MD5Utils.md5("email" + email + "liste" + "NewsletterLE" + "code" + checksumSecret);
                        // The address is URI-encoded only inside the URL, while the checksum is
                        // computed over the raw address; the list name here must match the one
                        // hashed above.
                        String fullUrl = newsletterUrl.replace("[EMAIL]", Uri.encode(email)).replace("[CHECKSUM]", checksum).replace("[NEWSLETTERID]", "NewsletterLE");

                        // A new Retrofit instance is built for each attempt; the scalars converter
                        // lets the response body be read as a plain String.
                        Retrofit scalarRetrofit = new Retrofit.Builder()
                                .addConverterFactory(ScalarsConverterFactory.create())
                                .baseUrl("https://appsapi.publisher.example")
                                .build();

                        ScalarService scalarService = scalarRetrofit.create(ScalarService.class);

                        scalarService.fetchString(fullUrl).enqueue

                                (new Callback<String>() {

                                    @Override
                                    public void onResponse(Call<String> call, Response<String> response) {
                                        // Retrofit delivers these callbacks on the main thread on
                                        // Android, so views can be changed here; success needs an
                                        // HTTP success code and a body equal to "OK".
                                        if (response.isSuccessful() && response.body().equals("OK")) {
                                            notifier.show("Anmeldung erfolgreich. Bitte bestätigen Sie die Anmeldung mit dem Link, den wir an Ihre E-Mail-Adresse gesendet haben.", Toast.LENGTH_LONG);
                                            dismiss();
                                        } else {
                                            errorText.setVisibility(View.VISIBLE);
                                            errorText.setText("Anmeldung nicht erfolgreich. Bitte versuchen Sie es später noch einmal.");
                                        }

                                        // Runs after both outcomes, so the user can retry after an
                                        // error.
                                        saveButton.setEnabled(true);
                                    }

                                    @Override
                                    public void onFailure(Call<String> call, Throwable t) {
                                        // Network and conversion errors end here and show the same
                                        // message as a rejected response.
                                        errorText.setVisibility(View.VISIBLE);
                                        errorText.setText("Anmeldung nicht erfolgreich. Bitte versuchen Sie es später noch einmal.");
                                        saveButton.setEnabled(true);
                                    }

                                });

                    } else {
                        // While offline no request is made and the button stays enabled.
                        notifier.show("Für diese Aktion ist eine Internetverbindung erforderlich.", Toast.LENGTH_LONG);
                    }
                }
            }
        });

        return v;
    }

}
