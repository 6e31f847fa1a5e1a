-- shop_db_1: the table jp.norsavia.misc.HelloWeblet lists (SELECT * FROM item, column item_name).
CREATE TABLE item (
	item_id SERIAL PRIMARY KEY,
	item_name VARCHAR(100) NOT NULL
);
INSERT INTO item (item_name) VALUES ('apple');
INSERT INTO item (item_name) VALUES ('banana');
INSERT INTO item (item_name) VALUES ('cherry');
