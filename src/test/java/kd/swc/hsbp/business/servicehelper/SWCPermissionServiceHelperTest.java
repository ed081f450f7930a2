package kd.swc.hsbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;
import kd.bos.standin.Store;

class SWCPermissionServiceHelperTest {
    private static final String BILL = "hpdi_bizdatabill";
    private static final String ITEM = "47150e89000000ac";

    @BeforeEach
    void setUp() {
        Host.reset();
        Store.get().loadJson("{\"bos_org\": [{\"id\": 100, \"name\": \"总部\"}, {\"id\": 200, \"name\": \"分部\"}]}");
    }

    @Test
    void withNoGrantsInTheStoreEverythingIsAllowed() {
        assertTrue(SWCPermissionServiceHelper.isSuperUser());
        HasPermOrgResult orgs = SWCPermissionServiceHelper.getPermOrgs("29", "app", BILL, ITEM);
        assertTrue(orgs.hasAllOrgPerm());
        assertEquals(Arrays.asList(100L, 200L), orgs.getHasPermOrgs());
        assertNull(SWCPermissionServiceHelper.getAdminOrgSetByPermItem("app", BILL, ITEM, "adminorg"));
        assertNull(SWCPermissionServiceHelper.getBizDataDimSetByPermItem("app", BILL, ITEM));
        assertTrue(SWCPermissionServiceHelper.hasPerm(1L, "app", BILL, ITEM));
    }

    @Test
    void grantsLimitTheUserToTheirOrgsEntitiesAndItems() {
        Store.get().loadJson("{\"perm_userperm\": ["
                + "{\"user\": 1, \"org\": 200, \"entity\": \"hpdi_bizdatabill\", \"permitem\": \"47150e89000000ac\", \"bizdatadim\": 9},"
                + "{\"user\": 2, \"org\": 100, \"entity\": \"hpdi_bizdatabill\", \"permitem\": \"47150e89000000ac\"}]}");
        assertFalse(SWCPermissionServiceHelper.isSuperUser());
        HasPermOrgResult orgs = SWCPermissionServiceHelper.getPermOrgs("29", "app", BILL, ITEM);
        assertFalse(orgs.hasAllOrgPerm());
        assertEquals(Collections.singletonList(200L), orgs.getHasPermOrgs());
        assertEquals(new LinkedHashSet<>(Collections.singletonList(200L)),
                SWCPermissionServiceHelper.getAdminOrgSetByPermItem("app", BILL, ITEM, "adminorg"));
        assertEquals(new LinkedHashSet<>(Collections.singletonList(9L)),
                SWCPermissionServiceHelper.getBizDataDimSetByPermItem("app", BILL, ITEM));
        // The current org (100) is not granted, so the granted one is proposed.
        assertEquals(200L, SWCPermissionServiceHelper.getCurUserHasPermOrg("29", "app", BILL, ITEM));
        assertFalse(SWCPermissionServiceHelper.hasPerm(1L, "app", "hpdi_bizdataerrorlog", ITEM));
        assertTrue(SWCPermissionServiceHelper.hasPerm(1L, "app", BILL, ITEM));
    }

    private static FormView view(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return new FormView(Meta.form(formId), p);
    }

    @Test
    void aFormWhoseRightWasTakenAwayStopsTheOperation() {
        Store.get().loadJson("{\"perm_userperm\": [{\"user\": 1, \"org\": 100, \"entity\": \"hpdi_bizdatabill\"}]}");
        assertThrows(KDBizException.class, () -> SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(view("hpdi_bizdataerrorlog"), true));
        SWCPermissionServiceHelper.checkCancelDataAndFunctionRightWithException(view(BILL), true);
    }
}
