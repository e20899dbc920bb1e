/*
 * Maps the subscription validation XML onto public fields through Simple XML annotations, with
 * nested classes for the catalog list and each catalog entry. Because strict is false, unknown
 * elements and attributes are ignored.
 */
package de.seltatec.android.store.reponse;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Answer to the subscription validation request:
 * &lt;subscriptions&gt;&lt;success&gt;true&lt;/success&gt;&lt;catalogs&gt;&lt;catalog id="bookid" access="true"/&gt;&lt;/catalogs&gt;&lt;/subscriptions&gt;
 */
@Root(name = "subscriptions", strict = false)
public class DefaultValidateSubscriptionsResponse {

    /**
     * Required: a document without success fails to deserialize.
     */
    @Element(name = "success")
    public boolean success;

    /**
     * Optional. The initializer keeps this non-null when the element is missing, so validations
     * can be iterated without a null check.
     */
    @Element(name = "catalogs", required = false)
    public DefaultSubscriptionValidationList validationList = new DefaultSubscriptionValidationList();

    @Root(name = "catalogs", strict = false)
    public static class DefaultSubscriptionValidationList {

        /**
         * inline means the catalog elements sit directly inside catalogs, with no extra wrapper
         * element.
         */
        @ElementList(entry = "catalog", inline = true, required = false)
        public List<DefaultSubscriptionValidation> validations = new ArrayList<>();

        @Root(name = "catalog", strict = false)
        public static class DefaultSubscriptionValidation {

            @Attribute(name = "id")
            public String id;

            /**
             * Optional attribute. When it is absent, access keeps its default of false.
             */
            @Attribute(name = "access", required = false)
            public boolean access;
        }
    }
}
