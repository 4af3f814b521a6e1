package accessibility;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class InputKeywords {
    // Lower-case class-name fragments of text input widgets
    private static final List<String> editClassNames;
    static {
        // Every entry is lower-case, so input must be lower-cased before matching against it.
        List<String> list = CollectionsKt.listOf(new String[]{"edittext", "textinputlayout", "textinputedittext", "autocompletete", "searchview", "textfield"});
        editClassNames = list;
    }

    // Lower-case words that hint a view takes text input
    private static final List<String> hintWords;
    static {
        List<String> list = CollectionsKt.listOf(new String[]{"input", "edit", "field", "text_field", "textfield", "search", "username", "password", "email", "phone", "otp", "code", "pin", "number", "amount"});
        hintWords = list;
    }

    /**
     * Each getter returns the same list instance on every call.
     */
    public static final List<String> getEditClassNames() {
        return editClassNames;
    }

    public static final List<String> getHintWords() {
        return hintWords;
    }
}
