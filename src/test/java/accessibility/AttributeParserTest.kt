/*
 * Pins how AttributeParser reads a tag's attribute pairs and entities, and how AxElementFactory
 * maps XCUI attributes onto a UiElement.
 */
package accessibility

import ge.devtool.app.devicehierarchy.UiBounds
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AttributeParserTest {
    @Test
    fun parsesPairsUpToTheClosingBracket() {
        // Parsing starts at index 5, just past "<node". The repeated a keeps its last value, and a
        // single-quoted value may hold a double quote.
        val tag = """<node a="1" b = 'x"y' a="2" />rest"""
        val (attrs, end) = AttributeParser.parseAttributes(tag, 5)
        assertEquals(mapOf("a" to "2", "b" to "x\"y"), attrs)
        assertEquals(tag.indexOf('>'), end)
    }

    @Test
    fun decodesKnownEntitiesAndKeepsTheRest() {
        // Named and numeric entities decode, while an unknown name, bad hex digits and a bare &
        // are kept as written.
        val (attrs, _) = AttributeParser.parseAttributes(
            """t="&lt;a&gt; &amp; &quot;&apos; &#65;&#x42; &bogus; &#xZZ; & x">""", 0
        )
        assertEquals("<a> & \"' AB &bogus; &#xZZ; & x", attrs["t"])
    }

    @Test
    fun malformedInputGivesMinusOne() {
        // Covers an unquoted value, an unclosed quote, a name without '=', an '=' without a value,
        // and a tag with no closing '>'.
        for (input in listOf("""a=1>""", """a="1""", """a""", """a=""", """a="1" b="2"""")) {
            assertEquals(-1, AttributeParser.parseAttributes(input, 0).second, input)
        }
    }

    @Test
    fun buildsElementsFromXcuiAttributes() {
        val spec = AxElementFactory.ElementSpec(
            label = "", value = "", placeholderValue = "Password", identifier = "pw",
            elementType = 50, isEnabled = true, hasKeyboardFocus = true, isScrollable = false, selected = true,
        )
        val element = AxElementFactory.buildElement(spec, UiBounds(1, 2, 3, 4), 7)

        // With an empty label, the placeholder value becomes the label and placeholder stays
        // empty.
        assertEquals("Password", element.label)
        assertEquals("", element.placeholder)
        assertEquals("AXSecureTextField", element.text)
        assertEquals("pw", element.role)
        assertTrue(element.password && element.isTextInput && element.focused && element.checked && element.selectable)
        assertFalse(element.enabled || element.clickable || element.selected)
        assertEquals(7, element.index)
        assertEquals(listOf("AXImage", "XCUIElementType99", "AXGroup", "AXGroup"), listOf(27, 99, 0, -3).map(AxElementFactory::roleName))
    }
}
