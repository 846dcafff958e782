-- Catalogue of the stand-in radio server (stubs/server). rating columns are in the rating
-- bars' progress units: half stars, 0..10.
CREATE TABLE datos (mainUrl TEXT, version TEXT);
INSERT INTO datos VALUES ('http://radio.example/stream/', '3');
CREATE TABLE artist (idArtist INTEGER PRIMARY KEY, nomArtist TEXT, rating INTEGER, numRating INTEGER);
INSERT INTO artist VALUES (4, 'Johann Bach', 8, 3);
INSERT INTO artist VALUES (7, 'Drakot', 6, 1);
INSERT INTO artist VALUES (9, 'Guns N'' Roses', 9, 2);
INSERT INTO artist VALUES (12, 'Clara Schumann', 0, 0);
INSERT INTO artist VALUES (15, 'Zorvel', 7, 2);
CREATE TABLE song (idSong INTEGER PRIMARY KEY, idArtist INTEGER, url TEXT, nomSong TEXT, played INTEGER, rating INTEGER, numRating INTEGER);
INSERT INTO song VALUES (1, 4, 'bach/air on the g string.mp3', 'Air on the G String', 40, 9, 2);
INSERT INTO song VALUES (2, 4, 'bach/toccata.mp3', 'Toccata and Fugue', 55, 8, 1);
INSERT INTO song VALUES (3, 4, 'bach/cello suite 1.mp3', 'Cello Suite No. 1', 12, 0, 0);
INSERT INTO song VALUES (5, 7, 'drakot/thunder.mp3', 'Thunder', 30, 6, 1);
INSERT INTO song VALUES (6, 9, 'gnr/sweet child o'' mine.mp3', 'Sweet Child O'' Mine', 70, 9, 2);
INSERT INTO song VALUES (8, 12, 'schumann/romance.mp3', 'Romance in A Minor', 3, 0, 0);
INSERT INTO song VALUES (10, 15, 'zorvel/storm.mp3', 'Storm', 20, 7, 2);
