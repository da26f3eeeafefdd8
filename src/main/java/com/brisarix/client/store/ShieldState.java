/*
 * Parses the service's shield reply for one account into an immutable map from product id to a
 * "shieldpackage:"-prefixed asset id, the equipped product or null, and a revision. Any mismatch
 * throws IllegalArgumentException, so no partial data is kept.
 */
package com.brisarix.client.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.brisarix.client.badge.StrictJson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record ShieldState(Map<String,String> owned,String equipped,long revision) {
    public static final ShieldState EMPTY=new ShieldState(Map.of(),null,0);
    public static String product(JsonObject row){ String id=StrictJson.string(row,"productId"); if(!id.matches("[a-zA-Z0-9_-]{1,128}")) throw new IllegalArgumentException("Invalid product"); return id; }
    public static String asset(JsonObject row){ String id=StrictJson.string(row,"packageId"); if(!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) throw new IllegalArgumentException("Invalid package"); return "shieldpackage:"+id; }
    /**
     * The root uuid must equal the hyphenated account string, while each owned row's uuid must
     * equal the same value with its hyphens removed. More than 4096 rows, or a repeated product,
     * rejects the whole reply.
     */
    public static ShieldState parse(UUID account,String text){ JsonObject root=StrictJson.object(text); if(!StrictJson.string(root,"uuid").equals(account.toString())) throw new IllegalArgumentException("Wrong account"); JsonArray entries=root.getAsJsonArray("owned"); if(entries.size()>4096) throw new IllegalArgumentException("Too many shields"); HashMap<String,String> allowed=new HashMap<>(); for(JsonElement entry:entries){ JsonObject row=entry.getAsJsonObject(); if(!StrictJson.string(row,"uuid").equals(account.toString().replace("-",""))) throw new IllegalArgumentException("Wrong owner"); if(allowed.put(product(row),asset(row))!=null) throw new IllegalArgumentException("Duplicate shield"); }
        // The equipped key must exist even when null. A non-null selection must name an owned
        // product with that same package.
        String selected=null; if(!root.has("equipped")) throw new IllegalArgumentException("Missing selection"); if(!root.get("equipped").isJsonNull()){ JsonObject row=root.getAsJsonObject("equipped"); selected=product(row); if(!Objects.equals(allowed.get(selected),asset(row))) throw new IllegalArgumentException("Unowned selection"); }
        // At most 15 digits keeps the value inside long range and excludes signs, fractions and
        // exponents.
        JsonElement rev=root.get("revision"); if(rev==null||!rev.isJsonPrimitive()||!rev.getAsJsonPrimitive().isNumber()||!rev.getAsString().matches("[0-9]{1,15}")) throw new IllegalArgumentException("Invalid revision"); return new ShieldState(Map.copyOf(allowed),selected,rev.getAsLong()); }
}
