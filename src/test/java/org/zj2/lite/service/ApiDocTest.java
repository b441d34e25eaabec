package org.zj2.lite.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ApiDocTest {

    @Test
    void describesGroupPackageVersionHeadersAndServers() {
        ApiDoc byPackage = ApiDoc.of("org.example");
        assertEquals(Arrays.asList("default", "org.example", null),
                Arrays.asList(byPackage.getGroupName(), byPackage.getBasePackage(), byPackage.getVersion()));
        assertNull(byPackage.getGlobalHeaders());
        assertNull(byPackage.getServers());

        ApiDoc doc = ApiDoc.of("admin", "org.example.admin", "1.0")
                .globalHeader("token", "auth").globalHeader("tenant", "org").globalHeader("token", "jwt")
                .server("dev", "http://localhost:8080").server("dev", "http://localhost:8081");
        assertEquals(Arrays.asList("admin", "org.example.admin", "1.0"),
                Arrays.asList(doc.getGroupName(), doc.getBasePackage(), doc.getVersion()));
        assertEquals("{token=jwt, tenant=org}", doc.getGlobalHeaders().toString());
        assertEquals(Arrays.asList("dev=http://localhost:8080", "dev=http://localhost:8081"),
                doc.getServers().stream().map(s -> s.getKey() + "=" + s.getValue()).collect(Collectors.toList()));
    }
}
