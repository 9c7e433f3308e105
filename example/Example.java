import io.github.ixreza.http.HttpMethod;
import io.github.ixreza.http.HttpResponse;
import io.github.ixreza.http.JsonNode;
import io.github.ixreza.http.exceptions.UnirestException;
import io.github.ixreza.request.HttpRequest;

/**
 * Sends a GET to the URL given as the first argument, reads the answer as text, then as JSON,
 * and prints the status, the headers and the body of each.
 */
public class Example {

    public static void main(String[] args) {
        HttpResponse<String> text = new HttpRequest(HttpMethod.GET, args[0]).asString();
        System.out.println(text.getStatus() + "\n" + text.getHeaders() + "\n" + text.getBody());

        try {
            HttpResponse<JsonNode> json = new HttpRequest(HttpMethod.GET, args[0]).asJson();
            System.out.println(json.getStatus() + "\n" + json.getHeaders() + "\n" + json.getBody());
        } catch (UnirestException e) {
            System.out.println("The body is not JSON: " + e.getMessage());
        }
    }
}
