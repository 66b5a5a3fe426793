/*
 * Checks MultiKeyTokenInspector on token files written to a temporary folder: a general JSON JWE
 * with three recipients, a compact JWS, and unreadable input. b64 builds the unpadded base64url
 * segments that both token forms use.
 */
package co.alvovio.ankasecure.core.cli.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiKeyTokenInspectorTest {

    @TempDir
    Path dir;

    private static String b64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void generalJsonListsEveryRecipientInOrder() throws Exception {
        // The second recipient has no kid: named() drops it while entries() keeps it, and its
        // position of 2 shows that positions count from 1 in file order.
        Path jwe = Files.writeString(dir.resolve("t.jwe"), "{\"protected\":\"" + b64("{\"enc\":\"A256GCM\"}")
                + "\",\"recipients\":[{\"header\":{\"kid\":\"k1\"}},{\"header\":{}},{\"header\":{\"kid\":\"k3\"}}],"
                + "\"iv\":\"x\",\"ciphertext\":\"y\",\"tag\":\"z\"}");
        MultiKeyTokenInspector.TokenKeys keys = MultiKeyTokenInspector.recipients(jwe);
        assertTrue(keys.multiKey());
        assertEquals(List.of("k1", "k3"), keys.named().stream().map(MultiKeyTokenInspector.Entry::kid).toList());
        assertEquals(2, keys.entries().get(1).position());
    }

    @Test
    void compactTokenNamesItsProtectedKid() throws Exception {
        // A compact token is header, payload and signature joined by dots; the kid is read from
        // the decoded protected header.
        Path jws = Files.writeString(dir.resolve("t.jws"), b64("{\"alg\":\"ML-DSA-65\",\"kid\":\"s1\"}") + ".cA.c2ln");
        assertEquals("s1", MultiKeyTokenInspector.signatures(jws).entries().get(0).kid());
    }

    @Test
    void unreadableInputGivesAReasonAndNoEntries() throws Exception {
        // Bad input does not throw. Text in neither form reports FORMAT, a path that does not
        // exist reports FILE, and in both cases the entry list stays empty.
        MultiKeyTokenInspector.TokenKeys garbage =
                MultiKeyTokenInspector.recipients(Files.writeString(dir.resolve("g"), "not a token"));
        assertEquals(MultiKeyTokenInspector.Unreadable.FORMAT, garbage.unreadable());
        assertEquals(MultiKeyTokenInspector.Unreadable.FILE,
                MultiKeyTokenInspector.recipients(dir.resolve("missing")).unreadable());
        assertTrue(garbage.entries().isEmpty());
    }
}
