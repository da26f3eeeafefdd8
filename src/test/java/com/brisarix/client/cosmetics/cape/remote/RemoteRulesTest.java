/*
 * Tests two parsers that guard the cape backend. CommerceSessionTransport.origin reduces a
 * configured URL to a bare scheme, host and port, or throws IllegalArgumentException.
 * OwnerCapeState.parse reads the owner's cape state from JSON with every field required and
 * cross-checked. Both reject bad input with IllegalArgumentException.
 */
package com.brisarix.client.cosmetics.cape.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Set;
import org.junit.jupiter.api.Test;

/** Origin pinning and the owner's cape state. */
class RemoteRulesTest {
    @Test
    void originsAreHttpsOrLoopbackAndNormalised() {
        // Surrounding spaces are trimmed, the host is lowercased and the trailing slash is
        // dropped.
        assertEquals("https://api.example.com", CommerceSessionTransport.origin(" https://API.example.com/ ", false));
        // A non-default port is kept in the normalised origin.
        assertEquals("https://api.example.com:8443", CommerceSessionTransport.origin("https://api.example.com:8443", false));
        // Loopback http, as the updater accepts it for local testing, in any environment.
        assertEquals("http://127.0.0.1:8080", CommerceSessionTransport.origin("http://127.0.0.1:8080", false));
        assertEquals("http://localhost:8080", CommerceSessionTransport.origin("http://localhost:8080", false));
        // Plain http elsewhere only in development.
        assertEquals("http://10.0.0.5:8080", CommerceSessionTransport.origin("http://10.0.0.5:8080", true));
        for (String bad : new String[] {null, "", "api.example.com", "http://api.example.com",
                "http://127.0.0.2", "ftp://api.example.com", "https://api.example.com/api",
                "https://api.example.com?x=1", "https://api.example.com#x", "https://user@api.example.com",
                "https://", "https:///path", "mailto:me@example.com", "https://exa mple.com"}) {
            assertThrows(IllegalArgumentException.class, () -> CommerceSessionTransport.origin(bad, false),
                    String.valueOf(bad));
        }
    }

    @Test
    void ownerCapeStateIsParsedStrictly() {
        // owned becomes a Set, equipped a name, and catalogVersion a long.
        OwnerCapeState state = OwnerCapeState.parse(
                "{\"owned\":[\"ember\",\"him\"],\"equipped\":\"him\",\"catalogVersion\":7}");
        assertEquals(Set.of("ember", "him"), state.owned());
        assertEquals("him", state.equipped());
        assertEquals(7L, state.catalogVersion());
        // A null equipped value is allowed and comes back as null.
        assertNull(OwnerCapeState.parse("{\"owned\":[],\"equipped\":null,\"catalogVersion\":0}").equipped());
        // Rejected: a missing key, an extra key, a duplicate in owned, ids with path characters or
        // uppercase letters, equipped not among owned, a negative or fractional catalogVersion,
        // and text that is not JSON.
        for (String bad : new String[] {
                "{\"owned\":[],\"equipped\":null}",
                "{\"owned\":[],\"catalogVersion\":0}",
                "{\"owned\":[],\"equipped\":null,\"catalogVersion\":0,\"extra\":1}",
                "{\"owned\":[\"a\",\"a\"],\"equipped\":null,\"catalogVersion\":0}",
                "{\"owned\":[\"../x\"],\"equipped\":null,\"catalogVersion\":0}",
                "{\"owned\":[\"UPPER\"],\"equipped\":null,\"catalogVersion\":0}",
                "{\"owned\":[],\"equipped\":\"ember\",\"catalogVersion\":0}",
                "{\"owned\":[],\"equipped\":null,\"catalogVersion\":-1}",
                "{\"owned\":[],\"equipped\":null,\"catalogVersion\":1.5}",
                "not json"}) {
            assertThrows(IllegalArgumentException.class, () -> OwnerCapeState.parse(bad), bad);
        }
    }
}
