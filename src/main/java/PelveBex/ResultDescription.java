package PelveBex;

/** What a statement will return; describe knows none before it runs. */
public class ResultDescription {
}
