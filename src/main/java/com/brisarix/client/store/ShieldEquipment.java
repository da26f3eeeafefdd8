/*
 * Keeps the local player's owned and equipped shields, and the shields of nearby players, in step
 * with a remote service, and dresses shield models with the matching textures. A tick handler
 * calls read about every 30 seconds. read sends the "state" and "resolve" requests on one daemon
 * worker thread and posts the result back through the client's execute queue. Every query first
 * calls context, which wipes all data when the account or world changes, and which expires results
 * 60 seconds after they arrive. A generation counter drops late replies for an older context.
 */
package com.brisarix.client.store;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.brisarix.client.badge.BadgeManager;
import com.brisarix.client.badge.PlayerProof;
import com.brisarix.client.badge.StrictJson;
import com.brisarix.client.core.Brisarix;
import com.brisarix.client.cosmetics.cape.remote.CommerceSessionTransport;
import com.brisarix.client.cosmetics.cape.remote.ShieldTransport;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_10444;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_4013;
import net.minecraft.class_811;

public final class ShieldEquipment implements AutoCloseable {
    private static ShieldEquipment instance;
    private final ShieldTransport transport;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t=new Thread(r,"shield-equipment"); t.setDaemon(true); return t; });
    /**
     * busy is true while a worker request is in flight, and it blocks both new reads and saves.
     * ready means state came from a successful parse. nextRead, expires and remoteExpires are
     * wall-clock milliseconds.
     */
    private CommercePreviewTextures textures; private StoreShieldRenderer renderer; private UUID account; private Object world; private long generation, nextRead, expires, remoteExpires; private boolean busy, closed, ready; private ShieldState state=ShieldState.EMPTY; private Map<UUID,String> remote=Map.of(); private String status="Checking shield equipment…";
    private ShieldEquipment(){ transport=new ShieldTransport(BadgeManager.apiBaseUrl(), FabricLoader.getInstance().isDevelopmentEnvironment()); }
    /**
     * initialize must run before get or apply do anything. The reloader only drops textures, and
     * ownTexture or apply rebuild them lazily.
     */
    public static void initialize(){ instance=new ShieldEquipment(); ClientTickEvents.END_CLIENT_TICK.register(instance::tick); ClientLifecycleEvents.CLIENT_STOPPING.register(c->instance.close());
        ResourceLoader.get(class_3264.field_14188).registerReloader(class_2960.method_60655("brisarix-client","shield_equipment"),(class_4013) r->instance.releaseTextures()); }
    public static ShieldEquipment get(){ return instance; }
    /**
     * world is compared by reference, so any new world object resets everything, not just a new
     * account. Raising generation makes replies already in flight fail the current check. Zeroing
     * nextRead makes the next tick read at once.
     */
    private boolean context(){ class_310 mc=class_310.method_1551(); UUID a=mc.method_1548().method_44717(); if(!Objects.equals(a,account)||world!=mc.field_1687){ account=a; world=mc.field_1687; generation++; transport.reset(); state=ShieldState.EMPTY; remote=Map.of(); ready=false; busy=false; remoteExpires=expires=nextRead=0; releaseTextures(); }
      // Returns false while closed or without an account, which makes every query answer false.
      if(System.currentTimeMillis()>=expires){ ready=false; state=ShieldState.EMPTY; } if(System.currentTimeMillis()>=remoteExpires) remote=Map.of(); return !closed&&account!=null; }
    private void releaseTextures(){ if(textures!=null){ textures.close(); textures=null; } renderer=null; }
    /**
     * An id without the shield prefix maps to "", which never matches because parsed product ids
     * have 1 to 128 characters.
     */
    public boolean authorized(String id){ return context()&&ready&&state.owned().containsKey(raw(id)); }
    public boolean equipped(String id){ return context()&&ready&&Objects.equals(state.equipped(),raw(id)); }
    public boolean canSave(){ return context()&&ready&&!busy; } public String status(){ context(); return busy?"Saving / refreshing shield equipment…":status; }
    /**
     * Example: "shield:oak_1" gives "oak_1", and "cape:oak_1" gives "".
     */
    private static String raw(String id){ return id.startsWith("shield:")?id.substring(7):""; }
    public void refresh(){ nextRead=0; }
    /**
     * Checks that a posted result still belongs to the generation and account captured when its
     * request started.
     */
    private boolean current(long g,UUID a){ return context()&&generation==g&&Objects.equals(account,a); }
    private void tick(class_310 mc){ if(!context()) return; if(!busy&&System.currentTimeMillis()>=nextRead) read(mc); if(textures!=null){ List<String> keep=assets(); textures.retain(keep); } }
    /**
     * The own equipped asset comes first, then at most 17 remote assets. The set removes repeats,
     * so the list never has more than 18 entries.
     */
    private List<String> assets(){ LinkedHashSet<String> ids=new LinkedHashSet<>(); if(ready&&state.equipped()!=null) ids.add(state.owned().get(state.equipped())); remote.values().stream().limit(17).forEach(ids::add); return List.copyOf(ids); }
    private void read(class_310 mc){ busy=true; long g=generation; UUID a=account; PlayerProof proof=PlayerProof.capture(mc,a);
        // Keeps up to 32 other players, ordered by method_5858 against field_1724, with every
        // value 0 when field_1724 is null.
        List<UUID> ids=mc.field_1687==null?List.of():mc.field_1687.method_18456().stream().filter(p->!p.method_5667().equals(a)).sorted(Comparator.comparingDouble(p->mc.field_1724==null?0:p.method_5858(mc.field_1724))).limit(32).map(class_1297::method_5667).toList();
        nextRead=System.currentTimeMillis()+30_000; worker.execute(()->{ ShieldState s=null; Map<UUID,String> r=new HashMap<>(); long d=30_000;
            try{ CommerceSessionTransport.Reply reply=transport.request(a,proof::forChallenge,"state",null); d=Math.max(d,reply.retryAfterMillis()); if(reply.status()==200) s=ShieldState.parse(a,reply.body());
                if(!ids.isEmpty()){ JsonObject body=new JsonObject(); JsonArray arr=new JsonArray(); ids.forEach(id->arr.add(id.toString())); body.add("uuids",arr); CommerceSessionTransport.Reply resolved=transport.request(a,proof::forChallenge,"resolve",body.toString());
                    // More than 32 rows, an owner that was not asked about, or an owner named
                    // twice rejects the reply. The catch then empties r, so nearby shields are
                    // all-or-nothing, while a state already parsed is still kept.
                    if(resolved.status()==200){ JsonArray rows=StrictJson.object(resolved.body()).getAsJsonArray("shields"); if(rows.size()>32) throw new IllegalArgumentException(); for(JsonElement e:rows){ JsonObject row=e.getAsJsonObject(); UUID owner=UUID.fromString(StrictJson.string(row,"uuid")); if(!ids.contains(owner)||r.put(owner,ShieldState.asset(row))!=null) throw new IllegalArgumentException(); } }
                }
            }catch(Exception e){ if(e instanceof InterruptedException) Thread.currentThread().interrupt(); r.clear(); } ShieldState accepted=s; Map<UUID,String> public_=Map.copyOf(r); long delay=d; mc.execute(()->{ if(!current(g,a)) return; busy=false; ready=accepted!=null; state=ready?accepted:ShieldState.EMPTY; remote=public_; expires=remoteExpires=System.currentTimeMillis()+60_000; nextRead=System.currentTimeMillis()+(ready?30_000:delay); status=ready?"":"Shield equipment service unavailable."; }); }); }
    public boolean select(String id, boolean remove){ if(!canSave()||!authorized(id)||(remove&&!equipped(id))) return false; class_310 mc=class_310.method_1551(); UUID a=account; long g=generation; PlayerProof proof=PlayerProof.capture(mc,a);
        // The save counts as confirmed only when the reply's revision is exactly one above this
        // one. For example, expected 41 needs 42.
        JsonObject body=new JsonObject(); if(remove) body.add("productId", JsonNull.INSTANCE); else body.addProperty("productId",raw(id)); body.addProperty("expectedRevision",state.revision()); body.addProperty("requestId", UUID.randomUUID().toString());
        // The default message covers every other status, a malformed 200 reply and any exception.
        // Whatever the outcome, the callback empties state and schedules the next read after the
        // 429 retry-after, or immediately when there is none.
        busy=true; status="Saving shield selection…"; worker.execute(()->{ String message="Shield save unconfirmed. Refreshing authoritative state."; long d=0; try{ CommerceSessionTransport.Reply r=transport.request(a,proof::forChallenge,"equipped",body.toString());
                if(r.status()==200){ JsonObject o=StrictJson.object(r.body()); JsonElement ok=o.get("ok"); JsonElement rev=o.get("revision"); if(ok!=null&&ok.isJsonPrimitive()&&ok.getAsJsonPrimitive().isBoolean()&&ok.getAsBoolean()&&rev!=null&&rev.isJsonPrimitive()&&rev.getAsJsonPrimitive().isNumber()&&rev.getAsString().equals(Long.toString(body.get("expectedRevision").getAsLong()+1))) message="Shield selection saved."; }
                else if(r.status()==403) message="Shield ownership is no longer valid."; else if(r.status()==409) message="Selection changed on another request. Refreshing."; else if(r.status()==429){ message="Please wait before changing shields again."; d=r.retryAfterMillis(); }
            }catch(Exception e){ if(e instanceof InterruptedException) Thread.currentThread().interrupt(); } String outcome=message; long wait=d; mc.execute(()->{ if(!current(g,a)) return; busy=false; ready=false; state=ShieldState.EMPTY; status=outcome; nextRead=System.currentTimeMillis()+wait; }); }); return true; }
    public class_2960 ownTexture(){ if(!context()||!ready||state.equipped()==null) return null; String asset=state.owned().get(state.equipped()); if(asset==null) return null; if(textures==null){ textures=new CommercePreviewTextures(); textures.retain(assets()); } return textures.texture(asset); }
    public static void apply(class_10444 model, class_1799 stack, class_811 mode, class_1309 entity){ ShieldEquipment s=instance; if(s==null||!(entity instanceof class_1657 player)||!stack.method_31574(class_1802.field_8255)||(mode!=class_811.field_4321&&mode!=class_811.field_4322&&mode!=class_811.field_4323&&mode!=class_811.field_4320)||!s.context()) return;
        // The local player uses its own parsed state. Everyone else is looked up in the map built
        // by the last resolve.
        String asset = player.method_5667().equals(s.account) ? (s.ready&&s.state.equipped()!=null?s.state.owned().get(s.state.equipped()):null) : s.remote.get(player.method_5667());
        if(asset==null||!Brisarix.clientSettings().showsCosmeticsOn(player.method_5667().equals(s.account))) return; if(s.textures==null){ s.textures=new CommercePreviewTextures(); s.textures.retain(s.assets()); }
        class_2960 texture=s.textures.texture(asset); if(texture==null) return; if(s.renderer==null) s.renderer=new StoreShieldRenderer(); s.renderer.dress(model,texture,mode,player.method_6115()&&player.method_6030()==stack); }
    /**
     * Raising generation makes callbacks the worker already queued return early. shutdownNow
     * interrupts the worker, whose catch blocks restore the interrupt flag.
     */
    @Override public void close(){ closed=true; generation++; transport.reset(); worker.shutdownNow(); releaseTextures(); }
}
