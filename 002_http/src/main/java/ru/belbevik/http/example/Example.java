package ru.belbevik.http.example;

import java.io.File;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

import ru.belbevik.http.BasicHttpClient;
import ru.belbevik.http.HttpRequestFuture;
import ru.belbevik.http.entity.nio.NMultipartEntity;

/**
 * GETs the URL given as the first argument and prints the response. Given a file as the second
 * argument, it also POSTs it as multipart/form-data to the same URL.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // The URL argument is required; without it this throws before any request is made.
    URL url = new URL(args[0]);
    BasicHttpClient client = new BasicHttpClient();
    try {
      print(client.get(url));
      if (args.length > 1) {
        NMultipartEntity entity = new NMultipartEntity();
        entity.addPart("comment", new StringBody("Sent by the example"));
        entity.addPart("file", new FileBody(new File(args[1])));
        print(client.post(url, entity));
      }
    } finally {
      // In finally, so the client is shut down even when a request fails.
      client.shutdown();
    }
  }

  private static void print(HttpRequestFuture future) throws Exception {
    // Blocks with no timeout until the request finishes, fails or is cancelled.
    HttpResponse response = future.get();
    if (response == null) {
      // A failed request gives a null response; its error becomes the cause.
      throw new Exception("Request failed", future.getError());
    }
    System.out.println(response.getStatusLine());
    if (response.getEntity() != null) {
      System.out.println(EntityUtils.toString(response.getEntity()));
    }
  }
}
