/*
 * Builds the Person nodes for a page. A non-empty people list turns each of its maps into one
 * person; otherwise the page configuration itself describes a single person. Entries without a
 * name yield nothing, so the result may be empty.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.HeadContext;

/**
 * Baut die schema.org-Person-Knoten eines Seiten-Views fuer den Token {@code Person}
 * (pure, side-effect-frei): eine Einzelperson aus der Seitenkonfiguration oder je
 * Eintrag der Liste {@code people} eine Person.
 *
 * <p>Jede Person verweist per {@code worksFor} auf {@code sc.organizationId()}, wenn
 * eine Organisation existiert. Felder mit Wert schreiben, leere ueberspringen.</p>
 */
final class PersonSchema implements SchemaType {
    @Override public String key() { return "Person"; }

    @Override
    public List<Map<String, Object>> nodes(HeadContext ctx, SchemaContext sc) {
        Map<String, Object> cfg = sc.pageConfig();
        // Once people has entries, the person fields at the top level of the page configuration
        // are not read.
        List<Map<String, Object>> people = Schemas.maps(cfg, "people");
        List<Map<String, Object>> out = new ArrayList<>();
        if (people.isEmpty()) {
            // eine Person aus der Seitenkonfiguration
            Map<String, Object> single = person(cfg, sc);
            if (single != null) out.add(single);
        } else {
            // jede gepflegte Person
            for (Map<String, Object> member : people) {
                // A people entry without a name is skipped, and the rest are still built.
                Map<String, Object> node = person(member, sc);
                if (node != null) out.add(node);
            }
        }
        return out;
    }

    /** Ein Person-Knoten aus einer Feldmap (Einzel ODER ein {@code people}-Eintrag), sonst {@code null} ohne {@code name}. */
    private static Map<String, Object> person(Map<String, Object> p, SchemaContext sc) {
        String name = Schemas.str(p, "name");
        if (name == null) return null; // ohne Name keine Person
        Map<String, Object> node = Ld.node("Person", null);
        Ld.put(node, "name", name);
        Ld.put(node, "jobTitle", Schemas.str(p, "jobTitle"));
        // Image paths are made absolute against sc.base() before they are written.
        Ld.putList(node, "image", Schemas.absolute(Schemas.strings(p, "image"), sc.base()));
        Ld.putList(node, "sameAs", Schemas.strings(p, "sameAs"));
        // Only a reference is written; the organization node itself is not built here.
        if (sc.hasOrg()) Ld.ref(node, "worksFor", sc.organizationId());
        return node;
    }
}
