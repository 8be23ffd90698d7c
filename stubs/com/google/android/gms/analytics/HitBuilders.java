/*
 * Stand-in for Google Analytics' HitBuilders (its implementation is not served): a plain stand-in
 * whose builders collect the values set into a Map<String, String> that build() returns.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /** Base of the hit builders: keeps the values set and returns a copy of them from build(). */
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> values = new HashMap<String, String>();

        protected HitBuilder() {
        }

        /** Stores a value, or removes it when value is null; returns this builder. */
        @SuppressWarnings("unchecked")
        public final T set(String name, String value) {
            if (name != null) {
                if (value != null) {
                    values.put(name, value);
                } else {
                    values.remove(name);
                }
            }
            return (T) this;
        }

        /** Returns the hit's values as a new map. */
        public Map<String, String> build() {
            return new HashMap<String, String>(values);
        }
    }

    /** An event hit with a category and an action. */
    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder(String category, String action) {
            set("hitType", "event");
            set("category", category);
            set("action", action);
        }
    }

    /** A transaction (e-commerce) hit. */
    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() {
            set("hitType", "transaction");
        }

        public TransactionBuilder setTransactionId(String transactionId) {
            return set("transactionId", transactionId);
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            return set("affiliation", affiliation);
        }

        public TransactionBuilder setRevenue(double revenue) {
            return set("revenue", Double.toString(revenue));
        }

        public TransactionBuilder setTax(double tax) {
            return set("tax", Double.toString(tax));
        }

        public TransactionBuilder setShipping(double shipping) {
            return set("shipping", Double.toString(shipping));
        }

        public TransactionBuilder setCurrencyCode(String currencyCode) {
            return set("currencyCode", currencyCode);
        }
    }

    /** An item (e-commerce line) hit belonging to a transaction. */
    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() {
            set("hitType", "item");
        }

        public ItemBuilder setTransactionId(String transactionId) {
            return set("transactionId", transactionId);
        }

        public ItemBuilder setName(String name) {
            return set("name", name);
        }

        public ItemBuilder setSku(String sku) {
            return set("sku", sku);
        }

        public ItemBuilder setCategory(String category) {
            return set("category", category);
        }

        public ItemBuilder setPrice(double price) {
            return set("price", Double.toString(price));
        }

        public ItemBuilder setQuantity(long quantity) {
            return set("quantity", Long.toString(quantity));
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            return set("currencyCode", currencyCode);
        }
    }
}
