-- Rows beside stubs/sample.sql for ReportsTest; the tests run at GMT+01:00.
-- Calls of 2020-03-20: abandoned without VQ (end from attribute 8), abandoned in a VQ (end from
-- attribute 9), one starting before the window and one ending at its end.
INSERT INTO Interaction VALUES
  ('2020-03-20 08:00:00', '2020-03-20 08:03:00', 'Abandoned', '1', '9', NULL, NULL, '1584687600', '1584687620', NULL),
  ('2020-03-20 09:00:00', '2020-03-20 09:10:00', 'Abandoned', '2', '9', 'VQ1', NULL, '1584691200', '1584691210', '1584691270'),
  ('2020-03-19 23:59:59', '2020-03-20 00:05:00', NULL, '3', '9', NULL, NULL, NULL, NULL, NULL),
  ('2020-03-20 23:00:00', '2020-03-21 00:00:00', NULL, '4', '9', NULL, NULL, NULL, NULL, NULL);

-- Agent 2: a logout before the login on 2020-03-21, a login on 03-22 and its logout on 03-23.
INSERT INTO object VALUES (2, 'Anna Bianchi');
INSERT INTO login VALUES (2, 1584781200, 1), (2, 1584777600, 0), (2, 1584910800, 1), (2, 1584921600, 0);

-- A second day, summed over two rows, and a period at the end of March's window.
INSERT INTO T_A_I_VOICE_DAY VALUES (2, '2020-03-19 00:00:00'), (3, '2020-04-01 00:00:00');
INSERT INTO R_A_I_VOICE_DAY VALUES (1, 2, 1000, 100, 10, 20, 30, 40, 500), (1, 2, 2000, 200, 20, 40, 60, 80, 1000),
  (1, 3, 5000, 1, 1, 1, 1, 1, 1);

-- Agent 2 with no login time in the hour of 2020-03-18 08:00.
INSERT INTO O_A_I_VOICE_NO_AGG VALUES (2, 'Anna Bianchi');
INSERT INTO R_A_I_VOICE_NO_AGG VALUES (2, 1, 0, 600, 0, 0, 0, 0, 0);
