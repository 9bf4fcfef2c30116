/*
 * Stand-in for the reverse-geocoding web service that Booking asks for the address of the
 * device's location (GET <geocode_url>?latlng=LAT,LNG&sensor=true&language=de). That service
 * can't be reached here. This one answers from a small table of places (places.csv beside it):
 * the nearest place within 25 km of the given point, as a result with formatted_address and
 * address_components; an empty results list when no place is that near.
 *
 * Start: java stubs/GeocodeStub.java [port]   (port 0 picks a free one; it prints the port)
 * Then point the app's "geocode_url" setting at http://127.0.0.1:PORT/maps/api/geocode/json.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class GeocodeStub {

	static final double MAX_DISTANCE_KM = 25;

	public static void main(String[] args) throws Exception {
		List<String[]> places = new ArrayList<>();
		Path table = Path.of(args.length > 1 ? args[1] : "stubs/places.csv");
		for (String line : Files.readAllLines(table, StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#"))
				places.add(line.split(";"));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
		server.createContext("/maps/api/geocode/json", exchange -> {
			String latlng = "";
			for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
				if (pair.startsWith("latlng="))
					latlng = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
			String[] point = latlng.split(",");
			byte[] body = answer(places, Double.parseDouble(point[0]), Double.parseDouble(point[1])).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println(server.getAddress().getPort());
	}

	static String answer(List<String[]> places, double lat, double lng) {
		String[] nearest = null;
		double best = MAX_DISTANCE_KM;
		for (String[] place : places) {
			double distance = distanceKm(lat, lng, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
			if (distance <= best) {
				best = distance;
				nearest = place;
			}
		}
		if (nearest == null)
			return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
		String street = nearest[2], postcode = nearest[3], city = nearest[4];
		return "{\"results\":[{\"formatted_address\":\"" + street + ", " + postcode + " " + city + ", Deutschland\","
				+ "\"address_components\":[" + component(street, "route") + "," + component(postcode, "postal_code") + ","
				+ component(city, "locality") + "," + component("Deutschland", "country") + "]}],\"status\":\"OK\"}";
	}

	static String component(String name, String type) {
		return "{\"long_name\":\"" + name + "\",\"short_name\":\"" + name + "\",\"types\":[\"" + type + "\"]}";
	}

	/** Great-circle distance by the haversine formula. */
	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
