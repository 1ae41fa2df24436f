/*
 * Starts the JavaFX platform once, opens a new window for each test by calling start on a
 * SecretKeyGenerator with a fresh Stage, and closes it afterwards. Every read or change of the
 * window goes through fx, which runs the work on the JavaFX thread and waits for its result.
 * Buttons are found by their text and fields by their prompt text.
 */
package secret.key.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Starts the window as the program does and drives its buttons and fields
 * on the JavaFX thread.
 */
class SecretKeyGeneratorTest {

  private Stage stage;

  @BeforeAll
  static void startPlatform() {
    // Platform.startup may run only once per JVM, so it sits in a static BeforeAll method.
    Platform.startup(() -> { });
    // Each test closes its stage; without this the platform would shut down when the first window
    // closes, and later tests could not open theirs.
    Platform.setImplicitExit(false);
  }

  @BeforeEach
  void startWindow() throws Exception {
    stage = fx(() -> {
      Stage s = new Stage();
      new SecretKeyGenerator().start(s);
      return s;
    });
  }

  @AfterEach
  void closeWindow() throws Exception {
    fx(() -> {
      stage.close();
      return null;
    });
  }

  @Test
  void startShowsTheWindowWithTitleAndIcon() throws Exception {
    assertTrue(fx(stage::isShowing));
    assertEquals("Secret Key Generator", stage.getTitle());
    // The first icon must have loaded without error.
    assertFalse(stage.getIcons().get(0).isError());
  }

  @Test
  void generateSecretKeyPutsANewKeyInTheField() throws Exception {
    String first = fx(() -> press("Generate Secret Key", "Secret Key"));
    // Each press makes a new random 256 bit key, so two presses in a row should differ.
    String second = fx(() -> press("Generate Secret Key", "Secret Key"));
    assertFalse(first.isEmpty());
    assertNotEquals(first, second);
  }

  @Test
  void decodeGivesBackWhatEncodeGave() throws Exception {
    // Non-ASCII characters check that the UTF-8 round trip keeps every character.
    String text = "Grüße, 秘密 ✓";
    fx(() -> press("Generate Secret Key", "Secret Key"));
    type("Text to Translate", text);
    String encoded = fx(() -> press("Encode Text", "Result"));
    assertNotEquals(text, encoded);
    type("Text to Translate", encoded);
    assertEquals(text, fx(() -> press("Decode Text", "Result")));
  }

  @Test
  void clickOnResultSelectsAllOfIt() throws Exception {
    TextField result = field("Result");
    String selected = fx(() -> {
      result.setText("some result");
      // A single primary-button click; the assertion expects the window's click handler to select
      // the whole text.
      Event.fireEvent(result, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
          MouseButton.PRIMARY, 1, false, false, false, false, false, false, false,
          false, false, false, null));
      return result.getSelectedText();
    });
    assertEquals("some result", selected);
  }

  @Test
  void unusableKeyShowsAMessageOnEncodeAndDecode() throws Exception {
    // Long enough to be decoded, so the key is what fails
    type("Text to Translate", "bm90IGVuY29kZWQgYnkgdGhpcyBrZXksIGF0IGFsbA==");
    // Empty, not Base64, and Base64 of a key of the wrong length
    for (String key : new String[] {"", "not a key!", "c2hvcnQ="}) {
      // The text is 44 Base64 characters, which is 31 bytes, at least the 12 byte IV plus 16 byte
      // tag, so decoding passes the length check and fails on the key.
      type("Secret Key", key);
      assertEquals(SecretKey.INVALID_KEY, fx(() -> press("Encode Text", "Result")));
      assertEquals(SecretKey.INVALID_KEY, fx(() -> press("Decode Text", "Result")));
    }
  }

  @Test
  void textNotMadeByEncodeShowsAMessageOnDecode() throws Exception {
    fx(() -> press("Generate Secret Key", "Secret Key"));
    // Not Base64, shorter than the IV, and long enough but not encoded
    for (String text : new String[] {
        "plain text", "c2hvcnQ=", "bm90IGVuY29kZWQgYnkgdGhpcyBrZXksIGF0IGFsbA=="}) {
      type("Text to Translate", text);
      // "plain text" has a space, so Base64 rejects it; "c2hvcnQ=" is 5 bytes, under 28; the 31
      // byte text fails the GCM tag check.
      assertEquals(SecretKey.INVALID_TEXT, fx(() -> press("Decode Text", "Result")));
    }
  }

  /** Fires the button with that text and returns the text of the field with that prompt. */
  private String press(String button, String prompt) {
    // Fires every button with that text; the handlers run before the field is read.
    for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
      if (((Button) node).getText().equals(button)) {
        ((Button) node).fire();
      }
    }
    return field(prompt).getText();
  }

  private void type(String prompt, String text) throws Exception {
    fx(() -> {
      field(prompt).setText(text);
      return null;
    });
  }

  private TextField field(String prompt) {
    for (Node node : stage.getScene().getRoot().lookupAll(".text-field")) {
      if (prompt.equals(((TextField) node).getPromptText())) {
        return (TextField) node;
      }
    }
    // Fails the test with the prompt that was not found.
    throw new AssertionError("No field " + prompt);
  }

  private static <T> T fx(Callable<T> action) throws Exception {
    FutureTask<T> task = new FutureTask<>(action);
    Platform.runLater(task);
    // An exception in the action comes out of get wrapped in ExecutionException; a timeout after
    // ten seconds also fails the test.
    return task.get(10, TimeUnit.SECONDS);
  }
}
