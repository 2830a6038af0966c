-- GTFS timetable as the app reads it (filesDir/gtfs_lublin.db). Times are 'HH:MM:SS' and may pass 24:00.
CREATE TABLE agency (agency_id TEXT PRIMARY KEY, agency_name TEXT, agency_url TEXT, agency_timezone TEXT);
CREATE TABLE routes (route_id TEXT PRIMARY KEY, agency_id TEXT, route_short_name TEXT, route_long_name TEXT, route_type TEXT, route_color TEXT);
CREATE TABLE trips (route_id TEXT, service_id TEXT, trip_id TEXT PRIMARY KEY, trip_headsign TEXT, direction_id INTEGER, shape_id TEXT);
CREATE TABLE stop_times (trip_id TEXT, arrival_time TEXT, departure_time TEXT, stop_id TEXT, stop_sequence INTEGER);
-- routes: the short names of the routes serving the stop, as shown under its name
CREATE TABLE stops (stop_id TEXT PRIMARY KEY, stop_code TEXT, stop_name TEXT, stop_desc TEXT, stop_lat REAL, stop_lon REAL, routes TEXT);
CREATE TABLE shapes (shape_id TEXT, shape_pt_lat REAL, shape_pt_lon REAL, shape_pt_sequence INTEGER);
-- date 'YYYY-MM-DD'; day_of_week 2 = Monday .. 8 = Sunday (the weekday fallback); exception_type 1 = runs
CREATE TABLE calendar_dates (service_id TEXT, date TEXT, day_of_week INTEGER, exception_type INTEGER);
CREATE INDEX stop_times_stop ON stop_times (stop_id);
CREATE INDEX stop_times_trip ON stop_times (trip_id);
CREATE INDEX shapes_shape ON shapes (shape_id);
