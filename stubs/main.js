// Stand-in for the game's Parse backend: its cloud code, with the one function that HandleJobs calls.
// addScore adds gameScore to the totalScore of the device's GameScore row and returns that row.
Parse.Cloud.define('addScore', async (request) => {
  const player = await new Parse.Query('GameScore')
    .equalTo('deviceId', request.params.deviceId)
    .first({ useMasterKey: true });
  if (!player) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'no player for this device');
  player.increment('totalScore', Number(request.params.gameScore));
  return player.save(null, { useMasterKey: true });
});
