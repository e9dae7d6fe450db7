/*
 * Turns a pair of dropped item stacks into one result stack by asking a chat endpoint to pick a
 * single item ID from the game's own material list. generate first looks the pair up in a
 * newline-separated string kept in the first world's persistent data container. Line i of that
 * string lines up with line i of a parallel results string that Craft writes, and a match returns
 * without any network call. Otherwise it sends the fixed instructions plus every current item
 * material name, together with the pair. It accepts only a reply of exactly "count id" where id is
 * in that list; any other reply is logged and gives null.
 */
package me.velvivio.infinitycraft;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.EnumSet;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class AI {
    /**
     * Ends with "The list of IDs is:" so the material names appended when the system message is
     * built follow it directly.
     */
    final static String context = """
            You will be given a list of Minecraft items with the format of their IDs given in the game's files.
            Your job is to take the input of two of these IDs and return one of the IDs in the list as though it were the two inputted items being combined.
            This decision can be informed through knowledge of how Minecraft works, and how real life works. The more creative your response are the better.
            You should also inform your decision based on the number of each item given - each item given to you will be in the format "count itemID" and this is the same format you must respond with: count first, then followed by the item id.
            You should also take into account the appearance of the object from the game. For example: one blue item and one yellow item might equal a green item.
            Overall, you should consider Minecraft crafting recipes, the names of the two items, the ratio of said items and their respective colours.
            The colour of an item could also cause a change in the item type or material wherever you see fit. For example: adding white dye to a diamond pickaxe could turn it into an iron pickaxe; adding orange dye to an oak log could turn it into an acacia one and so forth.
            Include ONLY ONE item and itemcount in your response. The item count must come before the outputted item.
            Your only valid responses will be those that match any items given in the list. Even if there is no valid item in the list that you think matches the combinations given, you must respond with an item from the list. It is in these cases that you may want to draw upon the colour, shape and uses of each item.
            You may ONLY respond with an item from the list, with no other surrounding message.
            You may ONLY respond with an item from this list. Do not extrapolate, assume the only items are the ones found in this list.

            You should heavily refrain from outputting the same item as either of the inputs.
            This is mostly appropriate for certain situations such as adding two of the same item together. If the items are vastly different, do not respond with an item found in the prompt you were given.
            DO NOT pluralise any item even if you output multiple items at once.

            The list of IDs is:
            """;
    /**
     * One client shared by every call, including calls made from asynchronous tasks.
     */
    final static HttpClient client = HttpClient.newBuilder().build();

    /**
     * Called from runAI on an asynchronous task; returns null on a non-200 status or an unusable
     * reply, and lets I/O, interrupt and JSON parse errors propagate to the caller.
     */
    public static ItemStack generate(ItemStack item1, ItemStack item2, Infinitycraft plugin) throws IOException, InterruptedException, ParseException {
        // Key format, e.g. "2 oak_log + 1 white_dye"; Craft builds the same string, and order
        // matters, which is why Craft saves both orders.
        String prompt = item1.getAmount()+" "+item1.getType().toString().toLowerCase()+" + "+item2.getAmount()+" "+item2.getType().toString().toLowerCase();

        // Check if already combined
        NamespacedKey craftskey = new NamespacedKey(plugin, "infinitycraft-crafts");
        NamespacedKey resultskey = new NamespacedKey(plugin, "infinitycraft-results");
        // The cache lives on the first loaded world whichever world the items are in, matching
        // where Craft writes it.
        PersistentDataContainer pdc = plugin.getServer().getWorlds().get(0).getPersistentDataContainer();
        String crafts = pdc.get(craftskey, PersistentDataType.STRING);
        if (crafts != null) {
            // The index i of the matching line is reused to pick the result line from the parallel
            // results string.
            String[] craftslines = crafts.split("\\r?\\n");
            for (int i=0;i<craftslines.length;i++) {
                if (craftslines[i].equals(prompt)) {
                    String results = pdc.get(resultskey, PersistentDataType.STRING);
                    String[] resultslines = results.split("\\r?\\n");
                    // A saved result looks like "3 STONE", and the uppercase enum name is passed
                    // straight to Material.getMaterial.
                    String[] splited = resultslines[i].split("\\s+");
                    return new ItemStack(Material.getMaterial(splited[1]), Integer.parseInt(splited[0]));
                }
            }
        }

        // Lowercase names one per line; the same text is both appended to the prompt and split
        // again to validate the reply.
        StringBuilder materials = new StringBuilder();
        for (Material m : EnumSet.allOf(Material.class)) {
            // Keeps only materials that exist as items, skipping legacy entries and empty
            // materials such as air.
            if (m.isItem() && !m.isLegacy() && !m.isEmpty()) {
                materials.append(m.name().toLowerCase()).append("\n");
            }
        }
        JSONObject systemmessage = new JSONObject();
        systemmessage.put("role", "system");
        systemmessage.put("content", context+materials);

        JSONObject usermessage = new JSONObject();
        usermessage.put("role", "user");
        usermessage.put("content", prompt);

        JSONArray messages = new JSONArray();
        messages.add(systemmessage);
        messages.add(usermessage);

        JSONObject body = new JSONObject();
        body.put("model", plugin.getConfig().getString("model", "gpt-oss:120b-cloud"));
        // Non-streaming, so the whole reply arrives as a single JSON object whose "message" field
        // is read after parsing.
        body.put("stream", false);
        body.put("messages", messages);

        // Endpoint is the configured base URL plus "/chat", authenticated with the "api-key" value
        // as a bearer token.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(plugin.getConfig().getString("ollama-api-url", "https://ollama.com/api")+"/chat"))
                .header("Authorization", "Bearer "+plugin.getConfig().getString("api-key", ""))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        // Blocking call, which is why generation runs off the server's main thread.
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

        if (response.statusCode() == 200) {
            JSONParser parser = new JSONParser();
            JSONObject json = (JSONObject) parser.parse(response.body());
            JSONObject message = (JSONObject) json.get("message");

            // A reply such as "4 stone" splits into ["4", "stone"]; extra words or surrounding
            // text change the token count and fail the check below.
            String[] splited = ((String) message.get("content")).split("\\s+");
            // The name is lowercased before lookup, so "STONE" and "stone" are both accepted.
            if (splited.length == 2 && isInt(splited[0]) && Arrays.asList(materials.toString().split("\n")).contains(splited[1].toLowerCase())) {
                // Uppercased because material enum names are uppercase.
                return new ItemStack(Material.getMaterial(splited[1].toUpperCase()), Integer.parseInt(splited[0]));
            }
            plugin.getLogger().severe("Generated non existing item (try crafting again?): "+message.get("content"));
        } else {
            plugin.getLogger().severe(response.statusCode()+" "+response.body());
        }
        return null;
    }

    /**
     * True only when Integer.parseInt succeeds: "12" passes, while "1.5", null, or a value beyond
     * int range such as "99999999999" fails.
     */
    public static boolean isInt(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Integer.parseInt(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }
}
