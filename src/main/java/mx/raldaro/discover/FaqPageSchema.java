/*
 * Describes an FAQ page: the page node's mainEntity gets one Question per entry of the block's
 * questions list that has both a question and an answer. It adds no nodes of its own, and gap
 * applies the same test to a raw block, so the advisory fires exactly when no FAQ is published.
 */
package mx.raldaro.discover;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.spi.model.HeadContext;

/**
 * {@code FAQPage}: the questions an editor lists for the page.
 *
 * <pre>
 * /faq:
 *   type: FAQPage
 *   questions:
 *     - {question: Do you deliver?, answer: Within the city, yes.}
 * </pre>
 */
final class FaqPageSchema implements SchemaType {

    @Override public String key() { return "FAQPage"; }

    @Override public boolean describesPage(String token) { return true; }

    @Override
    public List<Map<String, Object>> nodes(HeadContext ctx, SchemaContext sc) {
        return List.of();
    }

    @Override
    public void describePage(Map<String, Object> page, HeadContext ctx,
                             SchemaContext sc, List<Map<String, Object>> graph) {
        // With no complete entry the page is left as it is.
        Ld.putList(page, "mainEntity", questions(sc.pageConfig()));
    }

    @Override
    public SchemaType.Gap gap(String token, Map<String, Object> block) {
        return questions(block).isEmpty()
                ? new SchemaType.Gap("discover.gap.questions",
                        "{0} has no entry with both question: and answer:, so no FAQ is published.")
                : null;
    }

    /** A {@code Question} with its {@code acceptedAnswer} per complete entry. */
    private static List<Map<String, Object>> questions(Map<String, Object> block) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> entry : Schemas.maps(block, "questions")) {
            String question = Schemas.str(entry, "question");
            String answer = Schemas.str(entry, "answer");
            if (question == null || answer == null) {
                continue;
            }
            Map<String, Object> accepted = Ld.node("Answer", null);
            accepted.put("text", answer);
            Map<String, Object> node = Ld.node("Question", null);
            node.put("name", question);
            node.put("acceptedAnswer", accepted);
            out.add(node);
        }
        return out;
    }
}
