// Stand-in for the game's Parse backend: its cloud code, with the one function that HandleJobs calls.
// addScore adds gameScore to the totalScore of the device's GameScore row and returns that row;
// when a phone number is sent, the row must hold it and the password too.
Parse.Cloud.define('addScore', async (request) => {
  const query = new Parse.Query('GameScore').equalTo('deviceId', request.params.deviceId);
  if (request.params.phoneNumber) query.equalTo('phoneNumber', request.params.phoneNumber).equalTo('password', request.params.password);
  const player = await query.first({ useMasterKey: true });
  if (!player) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no player for this device');
  player.increment('totalScore', Number(request.params.gameScore));
  return player.save(null, { useMasterKey: true });
});
