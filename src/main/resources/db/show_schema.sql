-- Schema of the show database (show.db), the file the show's content server delivers to the app.
-- The app only reads it. Tests and the example build theirs from this file: statements are split
-- on semicolons and lines starting with two dashes are comments (so no semicolon inside a comment
-- or a literal). Dates are text 'yyyy-MM-dd HH:mm:ss', local time of the show.

-- Geolocation settings of the show, one row.
CREATE TABLE geolocation_settings (
    api_key TEXT NOT NULL,
    pdb_version TEXT,
    share_location_minimal_distance INTEGER
);

-- One row per hall level: the linear coefficients that turn latitude and longitude into
-- original-image pixels of its floorplan, the floorplan image size and scale, and the rotation of
-- the floorplan against north.
CREATE TABLE telmeno_hall_config (
    id INTEGER PRIMARY KEY,
    floorplan_name TEXT NOT NULL,
    altitude REAL NOT NULL,
    lat_x REAL NOT NULL,
    lat_y REAL NOT NULL,
    lon_x REAL NOT NULL,
    lon_y REAL NOT NULL,
    offset_x REAL NOT NULL,
    offset_y REAL NOT NULL,
    image_width REAL NOT NULL,
    image_height REAL NOT NULL,
    pixels_per_meter REAL NOT NULL,
    clockwise_rotation_degrees REAL NOT NULL DEFAULT 0
);

-- Floorplans as drawn by the map: name and size in map pixels.
CREATE TABLE floorplan (
    name TEXT PRIMARY KEY,
    width REAL NOT NULL,
    height REAL NOT NULL
);

-- Points of the positioning lattice, in map pixels of their floorplan.
CREATE TABLE lattice_point (
    id INTEGER PRIMARY KEY,
    floorplan_name TEXT NOT NULL,
    x REAL NOT NULL,
    y REAL NOT NULL
);

-- Notifications shown near beacons; foreign_id is the zone (beacon) they belong to.
CREATE TABLE beacon_notification (
    id INTEGER PRIMARY KEY,
    foreign_id TEXT,
    message TEXT,
    action TEXT,
    start_time TEXT,
    end_time TEXT,
    enabled INTEGER NOT NULL DEFAULT 1
);

-- The show's edition, one row: short name and show dates (start_date, end_date: 'yyyy-MM-dd').
CREATE TABLE edition (
    id INTEGER PRIMARY KEY,
    name TEXT,
    shortname TEXT NOT NULL,
    start_date TEXT,
    end_date TEXT
);

-- QR codes of the show: the code's text, the user data it targets and the smart action after a
-- scan.
CREATE TABLE qr_code (
    id INTEGER PRIMARY KEY,
    qrc_data TEXT NOT NULL,
    targetid TEXT,
    smartaction_after_scan TEXT
);
