/*
 * Sets up the state of a product search: five named filter parameters, an empty filter value for
 * each of them, and an empty selection. The constructor runs initParameters, which uses each
 * parameter's name as its key in filterValues, so the value of a filter is looked up by that name.
 * Extending Observable lets observers register with a search.
 */
package de.seltatec.android.model.productsearch;

import de.seltatec.android.model.product.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Observable;

public class ProductSearch extends Observable
{
    /**
     * Current filter value for each parameter name; initParameters sets all five names to the
     * empty string.
     */
    HashMap<String, String> filterValues = new HashMap<>();
    HashMap<String, String> filterNames = new HashMap<>();
    ArrayList<HashMap<String, HashMap<String, String>>> filterOptions = new ArrayList<>();
    boolean hasResults = false;

    ArrayList<Product> products = new ArrayList<>();
    public ProductSearch()
    {
        initParameters();
    }

    /**
     * Rebuilds the parameter list and clears the selection. A second call resets the five filter
     * values to "" but keeps any other keys in filterValues and leaves products and hasResults
     * untouched.
     */
    public void initParameters()
    {
        ProductSearchParameter parameter1 = new ProductSearchParameter();
        parameter1.setName("MANUFACTURER_NAME");
        parameter1.setLabel("Hersteller");
        // The path selects, within a search result, the string values of the main filter whose
        // name matches this parameter; the name set above and the bracketed name must stay equal.
        parameter1.setFilterPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='MANUFACTURER_NAME']/values/string");

        ProductSearchParameter parameter2 = new ProductSearchParameter();
        parameter2.setName("ARTICLE_CLASS");
        parameter2.setLabel("Artikelklasse");
        parameter2.setFilterPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='ARTICLE_CLASS']/values/string");

        ProductSearchParameter parameter3 = new ProductSearchParameter();
        parameter3.setName("MANUFACTURER_PROGRAM");
        parameter3.setLabel("Herstellerprogramm");
        parameter3.setFilterPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='MANUFACTURER_PROGRAM']/values/string");

        ProductSearchParameter parameter4 = new ProductSearchParameter();
        parameter4.setName("BILLING_MARK");
        parameter4.setLabel("Abrechn. Kennz.");
        parameter4.setFilterPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='BILLING_MARK']/values/string");

        ProductSearchParameter parameter5 = new ProductSearchParameter();
        parameter5.setName("AVAILABILITY");
        parameter5.setLabel("Auf Lager");
        parameter5.setFilterPath("de.idon.seltatec.custom.sonepar.model.SoneparProductSearchResult/mainFilters/filter[name='AVAILABILITY']/values/string");

        // These keys must match the parameter names set above.
        filterValues.put("MANUFACTURER_NAME", "");
        filterValues.put("ARTICLE_CLASS", "");
        filterValues.put("MANUFACTURER_PROGRAM", "");
        filterValues.put("BILLING_MARK", "");
        filterValues.put("AVAILABILITY", "");
        // Copied into a new ArrayList because Arrays.asList returns a fixed-size list, which would
        // reject adds and removes.
        parameters = new ArrayList<>(
                Arrays.asList(parameter1, parameter2, parameter3, parameter4, parameter5));
        selectedParameters = new ArrayList<>();
    }

    /**
     * Has no initializer, so it stays null until initParameters assigns a new empty list, which
     * happens again on each call.
     */
    private ArrayList<ProductSearchParameter> selectedParameters;
    /**
     * Fields declared after the method still work in Java; this one is assigned in initParameters.
     */
    private ArrayList<ProductSearchParameter> parameters;
}
