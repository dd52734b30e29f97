// Stand-in for the app's web service (the PHP service at http://backend.example/webservice/R2/,
// which cannot be had): the data it keeps, plus the reference data from reference-data.txt.
package webservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** The live data. Everything is public so test code can inspect and change it; hold the lock
 *  ({@code synchronized (store)}) while the server is running. */
public final class Store {

    /** A sub-category with its group; both names indexed by language: 0 = en, 1 = fr, 2 = sw. */
    public static final class Category {
        public final String[] group;
        public final String[] name;

        Category(String[] group, String[] name) {
            this.group = group;
            this.name = name;
        }

        public String group(String lang) { return group[langIndex(lang)]; }
        public String name(String lang) { return name[langIndex(lang)]; }
    }

    public static final class Buyer {
        public String phone;
        public String regId = "";
        public String city = "";

        public Buyer(String phone) { this.phone = phone; }
    }

    public static final class Vendor {
        public String phone;
        public String name = "";
        public String location = "";
        public String city = "";
        public String locale = "";
        public String pseller = "0";
        public final Set<String> categories = new LinkedHashSet<>();  // canonical names, in order
        public String lat = "0";
        public String lon = "0";
        public boolean active;  // premium account; no endpoint sets it

        public Vendor(String phone) { this.phone = phone; }
    }

    public static final class Request {
        public String phone;  // the buyer's
        public String category;
        public String desc;
        public String budget;
        public String city;
        public Instant created;

        public Request(String phone, String category, String desc, String budget, String city,
                       Instant created) {
            this.phone = phone;
            this.category = category;
            this.desc = desc;
            this.budget = budget;
            this.city = city;
            this.created = created;
        }
    }

    public static final class Product {
        public String id;
        public String vendor;  // the vendor's phone
        public String title = "";
        public String desc = "";
        public String price = "0";
        public String avail = "1";
        public String unit = "";
        public String category = "";
        public String related = "";
        public String picture = "";  // Base64 text as posted, "" for none
        public Instant created;

        public Product(String id, String vendor, Instant created) {
            this.id = id;
            this.vendor = vendor;
            this.created = created;
        }
    }

    public record Favourite(String phone, String productId) {}

    public static final class Offer {
        public String productId;
        public String price;  // "" = at the original price
        public String publicOffer;  // "1" or "0"
        public String customerPhone;
        public Instant created;
        public Instant expires;

        public Offer(String productId, String price, String publicOffer, String customerPhone,
                     Instant created, Instant expires) {
            this.productId = productId;
            this.price = price;
            this.publicOffer = publicOffer;
            this.customerPhone = customerPhone;
            this.created = created;
            this.expires = expires;
        }
    }

    /** An entry of the product-type catalogue. */
    public static final class ProductType {
        public String name;
        public String category;  // canonical
        public String related;

        public ProductType(String name, String category, String related) {
            this.name = name;
            this.category = category;
            this.related = related;
        }
    }

    // Reference data, in file order.
    public final List<Category> categories = new ArrayList<>();
    public final Map<String, List<String>> cities = new LinkedHashMap<>();  // city -> locales

    // Posted data, keyed by phone or id where there is one.
    public final Map<String, Buyer> buyers = new LinkedHashMap<>();
    public final Map<String, Vendor> vendors = new LinkedHashMap<>();
    public final List<Request> requests = new ArrayList<>();
    public final Map<String, Product> products = new LinkedHashMap<>();
    public final Set<Favourite> favourites = new LinkedHashSet<>();
    public final List<Offer> offers = new ArrayList<>();
    public final Map<String, ProductType> catalogue = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private long lastId;

    public Store() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/webservice/reference-data.txt")) {
            if (in == null) throw new IOException("/webservice/reference-data.txt is not on the class path");
            String[] group = null;
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|", -1);
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                switch (f[0]) {
                    case "group" -> group = new String[] {f[1], f[2], f[3]};
                    case "sub" -> categories.add(new Category(group, new String[] {f[1], f[2], f[3]}));
                    case "city" -> cities.put(f[1], f[2].isEmpty() ? List.of() : List.of(f[2].split("\\s*,\\s*")));
                    case "product" -> catalogue.put(f[1], new ProductType(f[1], f[2], f[3]));
                    default -> throw new IOException("Bad line in reference-data.txt: " + line);
                }
            }
        }
    }

    static int langIndex(String lang) {
        return "fr".equals(lang) ? 1 : "sw".equals(lang) ? 2 : 0;
    }

    /** The canonical (English) sub-category for a name in any language; other text as is. */
    public String canonical(String name) {
        for (Category c : categories) {
            for (String n : c.name) if (n.equals(name)) return c.name[0];
        }
        return name;
    }

    /** The name of a canonical sub-category in lang; unknown categories as they are. */
    public String categoryName(String canonical, String lang) {
        for (Category c : categories) if (c.name[0].equals(canonical)) return c.name(lang);
        return canonical;
    }

    /** The currency shown for prices in a city (as ContactActivity.returnCurrency). */
    public static String currency(String city) {
        return switch (city) {
            case "Kigali", "Butare", "Gitarama", "Ruhengeri" -> "Francs";
            case "Maputo", "Nampula", "Beira", "Sofala", "Matola" -> "Meticals";
            case "Lusaka", "Kitwe", "Ndola" -> "Kwachas";
            case "Harare", "Bulawayo", "Chitungwiza" -> "USD";
            default -> "Shs";
        };
    }

    public String newProductId() {
        String id;
        do id = String.valueOf(++lastId); while (products.containsKey(id));
        return id;
    }
}
