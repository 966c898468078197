/*
 * Immutable store item holding a SKU, name, description and amount.
 */
package com.belvivio.store;

public class Product {
    private String sku;
    private String name;
    private String description;
    private int amount;

    public Product(String sku, String name, String description, int amount) {
        this.sku = sku;
        this.name = name;
        this.description = description;
        this.amount = amount;
    }

    /**
     * The category is the SKU text before its first underscore: "abc_def" gives "abc". "abc" or
     * "_abc" come back whole, because an underscore at index 0 is ignored.
     */
    public String getCategory() {
        String category = sku;
        int index = sku.indexOf('_');
        if (index > 0) {
            category = sku.substring(0, index);
        }
        return category;
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }

    public int getAmount() {
        return amount;
    }
}
