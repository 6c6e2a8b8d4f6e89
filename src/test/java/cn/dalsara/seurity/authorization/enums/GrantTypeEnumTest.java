/*
 * Checks that GrantTypeEnum looks up a constant by its full grant type URN and gives null for a
 * code it does not know.
 */
package cn.dalsara.seurity.authorization.enums;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class GrantTypeEnumTest {

    @Test
    void codeGivesItsConstantAndUnknownCodeNull() {
        assertSame(GrantTypeEnum.JWT_BEARER, GrantTypeEnum.getGrantTypeEnumByCode("urn:ietf:params:oauth:grant-type:jwt-bearer"));
        assertNull(GrantTypeEnum.getGrantTypeEnumByCode("jwt-bearer"));
    }
}
